package com.evdevik.routersync.windows

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.ui.Backplate
import com.evdevik.routersync.ui.Brand

/**
 * Header row: a router-name button that opens the router switcher, and a ⋯ overflow menu.
 */

// ── Header ────────────────────────────────────────────────────────────────

@Composable
private fun Header(state: RouterSyncModel.State, actions: PanelActions) {
    // Each menu has its own open flag, so opening one leaves the other's state alone. remember
    // keeps the flags across recompositions only.
    var showRouters by remember { mutableStateOf(false) }
    var showMore by remember { mutableStateOf(false) }
    // IntOffset is in pixels, so the 34dp gap is converted with the current density; at density
    // 2.0 it is 68px. Both menus share it so they open the same distance below their anchors.
    val menuGap = with(LocalDensity.current) { 34.dp.roundToPx() }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Backplate(Icons.Filled.Router, size = 26.dp, fill = Brand.night)

        // Router switcher: click the name to pick a router (disabled while setup is still needed).
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Row(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(enabled = !state.needsSetup) { showRouters = true }
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The name row reads "RouterSync" until setup is done, since settings.displayName
                // is not shown then.
                Text(
                    if (state.needsSetup) "RouterSync" else state.settings.displayName,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The chevron only appears when the name is clickable, so a setup-state header
                // shows no switcher hint.
                if (!state.needsSetup) {
                    Icon(
                        Icons.Filled.UnfoldMore,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (showRouters) {
                FluentMenuPopup(show = true, onDismissRequest = { showRouters = false }, offset = IntOffset(0, menuGap)) {
                    // With no routers the popup shows a placeholder line instead of opening empty.
                    if (state.routers.isEmpty()) {
                        Text("No routers", modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
                    }
                    // A router can be listed but not picked unless it has an id and a non-empty
                    // baseUrl without a trailing "/". The null check in onClick only matters if
                    // that enabled rule changes.
                    state.routers.forEach { p ->
                        DropdownMenuItem(
                            text = { Text(p.displayName) },
                            onClick = {
                                showRouters = false
                                p.id?.let { actions.selectRouter(it) }
                            },
                            enabled = p.baseUrl.isNotEmpty() && p.id != null && !p.baseUrl.endsWith("/"),
                            colors = FluentMenu.itemColors(),
                            contentPadding = FluentMenu.rowPadding,
                        )
                    }
                }
            }
        }

        // ⋯ overflow next to the router name. Fluent menu anchored under its own button (TopEnd right-aligns it).
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { showMore = true }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.MoreVert, contentDescription = "More")
            }
            if (showMore) {
                FluentMenuPopup(show = true, onDismissRequest = { showMore = false }, offset = IntOffset(0, menuGap),
                    alignment = Alignment.TopEnd) {
                    // Each item closes the menu before running its action, so the popup is already
                    // dismissed if the action opens another window or ends the app.
                    DropdownMenuItem(
                        text = { Text("Report a Bug") },
                        leadingIcon = { Icon(Icons.Filled.BugReport, null) },
                        onClick = { showMore = false; actions.reportBug() },
                        colors = FluentMenu.itemColors(),
                        contentPadding = FluentMenu.rowPadding,
                    )
                    DropdownMenuItem(
                        text = { Text("Exit RouterSync") },
                        leadingIcon = { Icon(Icons.Filled.ExitToApp, null) },
                        onClick = { showMore = false; actions.quit() },
                        colors = FluentMenu.itemColors(),
                        contentPadding = FluentMenu.rowPadding,
                    )
                }
            }
        }
    }
}
