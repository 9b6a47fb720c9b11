package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel

@Composable
fun Panel(
    state: RouterSyncModel.State,
    actions: PanelActions,
    listMessage: String?,
    inDemo: Boolean = false,
    maxHeight: Dp = Dp.Unspecified,
    update: AvailableUpdate? = null,
    passwordsOnDrive: Boolean = false,
) {
    // verticalScroll is applied only when the height is bounded, because a vertical scroller
    // measured with infinite max height throws.
    val bounded = maxHeight != Dp.Unspecified
    val scroll = rememberScrollState()
    TopThenRest(
        modifier = Modifier
            .width(PanelWidth)
            .then(if (bounded) Modifier.heightIn(max = maxHeight) else Modifier)
            .background(MaterialTheme.colorScheme.background)
            .testTag("panel"),
        top = {
            WindowProfilePicker(
                state = state,
                actions = actions,
                work = if (inDemo) EmptyProfileWork else WindowProfileWork.Live,
            )
        },
        rest = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (bounded) Modifier.verticalScroll(scroll) else Modifier)
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                update?.let {
                    UpdateRow(update = it, onDownload = { actions.openRelease(it) })
                }
                PanelBody(
                    state = state,
                    actions = actions,
                    listMessage = listMessage,
                    passwordsOnDrive = passwordsOnDrive,
                )
            }
        },
        aside = {
            // The scrollbar is only shown when the panel height is bounded.
            VerticalScrollbar(
                visible = bounded,
                state = scroll,
                modifier = Modifier.fillMaxHeight(),
            )
        },
    )
}

/**
 * Lays out [top] above [rest], which gets the remaining height, with [aside]
 * overlaid on the right edge of [rest].
 */
@Composable
private fun TopThenRest(
    modifier: Modifier,
    top: @Composable () -> Unit,
    rest: @Composable () -> Unit,
    aside: @Composable () -> Unit,
) {
    // The policy captures nothing from composition, so a single keyless instance stays valid
    // across recompositions.
    val policy = remember {
        MultiContentMeasurePolicy { (topMeasurables, restMeasurables, asideMeasurables), constraints ->
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            val topPlaceables = topMeasurables.map { it.measure(loose) }
            // An empty slot measures as zero height, so the rest starts at the top edge.
            val topHeight = topPlaceables.maxOfOrNull { it.height } ?: 0
            // Negative constraints are invalid, so when the top is taller than the bound, the rest
            // gets zero height. For example, a bound of 600 px and a top of 80 px leave at most
            // 520 px for the rest.
            val restMaxHeight = if (constraints.hasBoundedHeight) {
                (constraints.maxHeight - topHeight).coerceAtLeast(0)
            } else {
                Constraints.Infinity
            }
            val restPlaceables = restMeasurables.map { it.measure(loose.copy(maxHeight = restMaxHeight)) }
            val restHeight = restPlaceables.maxOfOrNull { it.height } ?: 0
            val asidePlaceables = asideMeasurables.map {
                // The aside is forced to exactly the rest's height, so the scrollbar's
                // fillMaxHeight spans only the scrolling area and never the top.
                it.measure(loose.copy(minHeight = restHeight, maxHeight = restHeight))
            }
            // The aside is left out of the width because it overlays the rest instead of widening
            // the layout.
            val contentWidth = (topPlaceables + restPlaceables).maxOfOrNull { it.width } ?: 0
            val layoutWidth = contentWidth.coerceIn(constraints.minWidth, constraints.maxWidth)
            val layoutHeight = (topHeight + restHeight).coerceIn(constraints.minHeight, constraints.maxHeight)
            layout(layoutWidth, layoutHeight) {
                topPlaceables.forEach { it.placeRelative(0, 0) }
                restPlaceables.forEach { it.placeRelative(0, topHeight) }
                // The aside is right-aligned on the same row as the rest. For example, a 360 px
                // layout with an 8 px aside places it at x = 352.
                asidePlaceables.forEach { it.placeRelative(layoutWidth - it.width, topHeight) }
            }
        }
    }
    Layout(
        contents = listOf(top, rest, aside),
        modifier = modifier,
        measurePolicy = policy,
    )
}

@Composable
private fun UpdateRow(update: AvailableUpdate, onDownload: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = L(
                "È disponibile RouterSync ${update.version}.",
                "RouterSync ${update.version} is available.",
            ),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        FluentHyperlink(text = L("Scarica", "Download"), onClick = onDownload)
    }
}

private val PanelWidth = 360.dp
