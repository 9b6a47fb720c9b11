package com.evdevik.routersync.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the animated sign band: a tone-coloured strip with an icon block, the title,
// an optional subtitle and, when the sign has failed, a dismiss button in the top-end corner.
@Composable
private fun AnimatedContentScope.SignHero(
    current: SignText,
    failed: Boolean,
    onDismiss: () -> Unit,
    compact: Boolean,
    isIdleWithCandidate: Boolean,
) {
    // Coral band with NightDeep ink on the PATH tone, night band with onSign ink otherwise.
    val ground = if (current.tone == SignText.Tone.PATH) Brand.coral else Brand.night
    val ink = if (current.tone == SignText.Tone.PATH) Brand.nightDeep else Brand.onSign
    Box {
        // IntrinsicSize.Min sizes the row to its tallest child, so the icon block's fillMaxHeight
        // matches the text column. The merged live region announces a sign change politely as one
        // node.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .background(ground)
                .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        ) {
            // Icon block; orange with NightDeep icon on the ALERT tone.
            Box(
                modifier = Modifier
                    .width(if (compact) 50.dp else 66.dp)
                    .fillMaxHeight()
                    .background(if (current.tone == SignText.Tone.ALERT) Brand.orange else Brand.nightDeep),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no description, so the merged announcement is only the text.
                Icon(
                    current.icon,
                    contentDescription = null,
                    modifier = Modifier.size((if (compact) 22.dp else 30.dp) * iconScale()),
                    tint = if (current.tone == SignText.Tone.ALERT) Brand.nightDeep else Brand.onSign,
                )
            }
            // Extra end padding leaves room for the dismiss button when failed.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = if (compact) 12.dp else 16.dp,
                        top = if (compact) 10.dp else 14.dp,
                        end = if (failed) {
                            // The dismiss button sits over this Row at the top-end corner of the
                            // Box, so this end padding keeps the title and subtitle from running
                            // under it.
                            if (compact) 36.dp else 48.dp
                        } else {
                            if (compact) 12.dp else 16.dp
                        },
                        bottom = if (compact) 10.dp else 14.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Auto-size steps down 1 sp at a time from max to min until the title fits in two
                // lines. That is 34 to 20 sp here, or 26 to 16 sp when compact, so at most 15
                // sizes. Text that still overflows at the minimum is ellipsized.
                BasicText(
                    text = current.title,
                    style = (if (compact) Brand.sign(26.sp) else Brand.signTitle).copy(color = ink),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = if (compact) 16.sp else 20.sp,
                        maxFontSize = if (compact) 26.sp else 34.sp,
                        stepSize = 1.sp,
                    ),
                )
                // With no subtitle the column holds only the title.
                current.subtitle?.let { subtitle ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The arrow needs both flags. Otherwise the subtitle shows alone.
                        if (current.pointsAtRouter && isIdleWithCandidate) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowForward,
                                contentDescription = null,
                                modifier = Modifier.size(if (compact) 15.dp else 18.dp),
                                tint = ink,
                            )
                        }
                        // Slightly lower alpha sets the subtitle below the title.
                        Text(
                            text = subtitle,
                            color = ink.copy(alpha = 0.92f),
                            fontSize = if (compact) 14.sp else 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
                }
            }
        }
        // Drawn after the Row, so it paints on top. As a sibling it stays outside the merged
        // semantics node and remains separately focusable.
        if (failed) {
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd),
            ) {
                Icon(Icons.Filled.Close, contentDescription = null)
            }
        }
    }
}
