package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.ui.Brand
import com.evdevik.routersync.ui.WelcomeSign
import com.evdevik.routersync.ui.WelcomeText

// Draws the welcome screen, with its sign, title, body text, numbered
// platform steps and the two action buttons.
@Composable
private fun Welcome(actions: PanelActions) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Fixed to WINDOWS, so the body text and the numbered steps always show the Windows wording.
    val platform = DevicePlatform.WINDOWS
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        WelcomeSign()
        Text(WelcomeText.title, style = Brand.sign(24.sp).copy(color = MaterialTheme.colorScheme.onSurface))
        Text(WelcomeText.body(platform), color = muted, fontSize = 14.sp)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            WelcomeText.points(platform).forEachIndexed { i, point ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Indices start at 0, so the first point is labelled "1".
                    Text("${i + 1}", color = muted, fontSize = 14.sp)
                    Text(point, fontSize = 14.sp)
                }
            }
        }
        // This 4dp adds to the column's 12dp spacing, placing the buttons 16dp below the steps.
        Column(modifier = Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FluentButton(WelcomeText.setUp, onClick = actions::setUp, primary = true, modifier = Modifier.fillMaxWidth())
            FluentButton(WelcomeText.tryDemo, onClick = actions::startDemo, modifier = Modifier.fillMaxWidth())
        }
        Text(WelcomeText.routers, color = muted, fontSize = 12.sp)
    }
}
