/*
 * Draws the product's feather mark in two states and supplies small text and card-styling helpers
 * for the surrounding screens. When running is true, a faint oversized halo sits behind the mark
 * while the mark's alpha pulses; otherwise, the mark is drawn solid with a round check badge in
 * its lower-right corner. Both states fill a box of the same size, so switching between them does
 * not shift the layout. The caption, section label and soft-card helpers are private and only
 * style text or backgrounds.
 */
package com.evdevik.routersync.ui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RepeaterStatus
import com.evdevik.routersync.core.RouterSyncModel
import org.jetbrains.compose.resources.painterResource

/*
 * The product signature: the feather mark, pulsing while running and
 * badged with a check otherwise.
 */
@Composable
internal fun Sign(running: Boolean, size: Dp = 96.dp) {
    val tint = MaterialTheme.colorScheme.tertiary
    // The badge border uses the background colour, so the badge reads as cut out of the mark it
    // overlaps.
    val ring = MaterialTheme.colorScheme.background
    val feather = painterResource(Res.drawable.feather_mark)

    if (running) {
        val transition = rememberInfiniteTransition(label = "rs.sign")
        // The alpha rises from 0.45 to 1 over 650 ms and then reverses, so one full cycle takes
        // 1.3 s and the mark never fades below 45%.
        val pulse by transition.animateFloat(
            initialValue = 0.45f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(650, easing = EaseInOutSineCompat),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "rs.sign.pulse",
        )
        // Centre alignment keeps the oversized halo symmetric: at the default 96dp, the 163.2dp
        // halo spills about 33.6dp past each edge of the box.
        Box(
            modifier = Modifier.size(size),
            contentAlignment = Alignment.Center,
        ) {
            // The halo is drawn first, so the pulsing mark paints on top of it.
            Icon(
                painter = feather,
                contentDescription = null,
                tint = tint.copy(alpha = 0.14f),
                // requiredSize, because the box's size would hold a plain size() to the mark's.
                modifier = Modifier.requiredSize(size * 1.7f),
            )
            // The mark itself, pulsing over the faint halo.
            Icon(
                painter = feather,
                contentDescription = null,
                tint = tint.copy(alpha = pulse),
                modifier = Modifier.size(size),
            )
        }
    } else {
        // BottomEnd places the badge, the second child, in the lower-right corner over the mark.
        Box(
            modifier = Modifier.size(size),
            contentAlignment = Alignment.BottomEnd,
        ) {
            Icon(
                painter = feather,
                contentDescription = null,
                tint = tint,
                modifier = Modifier.size(size),
            )
            // The badge scales with the mark; at the default 96dp it is 40.32dp across.
            val badge = size * 0.42f
            // The modifier order matters: clip and background fill a tinted circle, the border
            // rings it, and the padding insets the check, leaving about 32.32dp for the glyph at
            // the default size.
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier
                    .size(badge)
                    .clip(CircleShape)
                    .background(tint)
                    .border(2.dp, ring, CircleShape)
                    .padding(4.dp),
            )
        }
    }
}

// Easing for the pulse.
private val EaseInOutSineCompat: Easing = FastOutSlowInEasing

/**
 * Draws small centred helper text, with a 14sp line height that keeps wrapped lines tight at 11sp.
 */
@Composable
private fun Caption(text: String, muted: Color) {
    Text(
        text = text,
        color = muted,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
        lineHeight = 14.sp,
    )
}

/**
 * The rounded background is appended after any modifiers already in the chain, so earlier padding
 * would sit outside the card.
 */
private fun Modifier.softCard() = this.background(
    color = Muted.opacity(0.08f),
    shape = RoundedCornerShape(18.dp),
)

/**
 * Section titles span the full width and are marked as headings, so accessibility services can
 * jump between sections.
 */
@Composable
private fun SectionLabel(text: String, muted: Color) {
    Text(
        text = text,
        color = muted,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 2.dp)
            .semantics { heading() },
    )
}
