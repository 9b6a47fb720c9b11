/*
 * Composable pieces of the status strip: one forwards the model state, last sender, remaining
 * block-mute seconds and location need to StripContent_FNF3uiM inside a FlowRow scope; the other
 * shows an outlined network-picker button.
 */
package com.evdevik.routersync.ui

import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.contentDescription
import com.evdevik.routersync.core.HandoffStage
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel

/** Flow content of the status strip. */
@Composable
private fun androidx.compose.foundation.layout.FlowRowScope.stripFlow(
    state: RouterSyncModel.State,
    lastReceivedFrom: String,
    blockMuteRemainingSec: Long,
    locationNeed: LocationNeed,
) {
    StripContent_FNF3uiM(state, lastReceivedFrom, blockMuteRemainingSec, locationNeed)
}

/**
 * Shows nothing when there is no callback; otherwise the button is disabled while
 * state.isWorking() is true.
 */
@Composable
private fun pickNetworkButton(
    onPickNetwork: (() -> Unit)?, state: RouterSyncModel.State, compact: Boolean,
) {
    if (onPickNetwork != null) {
        // The compact flag passes straight through, so the caller picks the button size.
        SignOutlinedButton(
            L("Scegli tra le reti vicine", "Pick a network nearby"),
            androidx.compose.material.icons.Icons.Filled.Wifi,
            onClick = onPickNetwork,
            enabled = !state.isWorking(),
            compact = compact,
        )
    }
}
