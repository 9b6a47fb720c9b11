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

/** Announces a handoff stage by its position among all stages and its progress title. */
private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.describeStage(stage: HandoffStage) {
    // Ordinal is zero-based, so one is added; with four stages the first reads "Step 1 of 4". The
    // total comes from the entries count, so adding a stage changes every announcement.
    contentDescription = L(
        "Passo ${stage.ordinal + 1} di ${HandoffStage.entries.size}: ${stage.progressTitle}",
        "Step ${stage.ordinal + 1} of ${HandoffStage.entries.size}: ${stage.progressTitle}",
    )
}

@Composable
private fun pickNetworkButton(
    onPickNetwork: (() -> Unit)?, state: RouterSyncModel.State, compact: Boolean,
) {
    // With no callback the button is left out entirely rather than shown disabled.
    if (onPickNetwork != null) {
        // Stays visible but disabled while state.isWorking() is true.
        SignOutlinedButton(
            L("Scegli tra le reti vicine", "Pick a network nearby"),
            androidx.compose.material.icons.Icons.Filled.Wifi,
            onClick = onPickNetwork,
            enabled = !state.isWorking(),
            compact = compact,
        )
    }
}
