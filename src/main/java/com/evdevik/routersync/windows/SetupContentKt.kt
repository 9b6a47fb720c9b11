package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.ui.WelcomeSign
import com.evdevik.routersync.ui.WelcomeText

/**
 * No wrapping container is used here, so these four children are laid out and spaced by whatever
 * layout calls this step.
 */
@Composable
private fun WelcomeStep() {
    val c = LocalFluent.current
    WelcomeSign()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        StepTitle(WelcomeText.title)
        Text(
            WelcomeText.body(DevicePlatform.WINDOWS),
            style = FluentType.body,
            color = c.textSecondary,
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        WelcomeText.points(DevicePlatform.WINDOWS).forEachIndexed { index, point ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // forEachIndexed counts from zero, so add one to show numbering from 1; the third
                // point is labelled "3".
                Text("${index + 1}", style = FluentType.body, color = c.textSecondary)
                Text(point, style = FluentType.body, color = c.text)
            }
        }
    }
    Text(
        WelcomeText.routers,
        style = FluentType.caption,
        color = c.textSecondary,
    )
}

@Composable
private fun FormCard(content: @Composable ColumnScope.() -> Unit) {
    val c = LocalFluent.current
    val shape = RoundedCornerShape(4.dp)
    // Clip comes before background so the fill follows the rounded corners, and the border reuses
    // the same shape. Padding comes last, keeping content inside the stroke.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.card)
            .border(1.dp, c.cardStroke, shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}
