package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.ui.Brand

// Progress bar of the setup wizard: one segment per step, filled up to the current step.
@Composable
private fun StepSegments(step: SetupStep) {
    val f = LocalFluent.current
    // The inactive tint flips with the theme so empty segments stay visible.
    val inactive = if (f.dark) Color.White.copy(alpha = 0.18f) else Color.Black.copy(alpha = 0.12f)
    val count = SetupStep.entries.size
    Row(
        Modifier
            .padding(start = 24.dp, top = 18.dp, end = 24.dp, bottom = 6.dp)
            .clearAndSetSemantics {
                // Replacing the child semantics makes the row read as one progress description,
                // not a run of unlabeled boxes.
                contentDescription = stepSegmentsDescription(
                    step = step,
                    totalSteps = count,
                )
            },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        for (s in SetupStep.entries) {
            // Enum comparison follows declaration order, so the current step and every earlier one
            // are filled; on step three of five, three segments are coral and two inactive.
            val color = if (s <= step) Brand.coral else inactive
            Box(
                Modifier
                    .width(24.dp)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(color)
            )
        }
    }
}

@Composable
private fun StepTitle(text: String) {
    val style = Brand.sign(size = 28.sp)
    val f = LocalFluent.current
    // The heading role lets screen readers jump between step titles.
    Text(
        text,
        style = style.copy(color = f.text),
        modifier = Modifier.semantics { heading() },
    )
}
