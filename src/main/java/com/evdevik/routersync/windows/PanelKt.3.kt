package com.evdevik.routersync.windows

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.ui.DemoBar

/**
 * Lays out the panel. Passing Dp.Unspecified as maxHeight lets it grow with its content, with no
 * scrolling and no scrollbar.
 */
@Composable
fun Panel(
    state: RouterSyncModel.State, actions: PanelActions,
    listMessage: String, inDemo: Boolean, maxHeight: Dp,
    update: AvailableUpdate?, passwordsOnDrive: Boolean = false
) {
    // The same state drives the scrolled column and the scrollbar, so the bar tracks the content's
    // position.
    val scroll = rememberScrollState()
    // Only a height-capped panel scrolls and shows a scrollbar.
    val bounded = maxHeight.isSpecified
    // Only the rest column gets verticalScroll, so the demo bar and header stay put while the body
    // scrolls.
    TopThenRest(
        if (bounded) Modifier.heightIn(max = maxHeight) else Modifier,
        top = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (inDemo) DemoBar(actions::exitDemo, compact = true)
                // No bottom padding here because the rest column's own 12dp padding already
                // separates it from the header.
                Box(contentAlignment = Alignment.TopStart, modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 0.dp)) { Header(state, actions) }
            }
        },
        rest = {
            Column(
                modifier = (if (bounded) Modifier.verticalScroll(scroll) else Modifier).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A demo taken from the signed-out card shows the dashboard, not
                // another card to click through to it.
                if (state.needsSetup && !inDemo) {
                    Welcome(actions)
                } else {
                    Content(state, actions, listMessage, passwordsOnDrive)
                }
                // Below the working content.
                val available = update
                if (available != null) UpdateRow(available, onDownload = { actions.openUpdate(available) })
            }
        },
        aside = {
            if (bounded) VerticalScrollbar(rememberScrollbarAdapter(scroll))
        }
    )
}
