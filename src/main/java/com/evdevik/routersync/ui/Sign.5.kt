package com.evdevik.routersync.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel

// Draws the sign-in panel: the working state with its cancel button,
// and the other phases with their actions, notes and recovery links.
@Composable
private fun Panel(
    state: RouterSyncModel.State,
    platform: DevicePlatform,
    compact: Boolean,
    handOffEnabled: Boolean,
    onHandOff: () -> Unit,
    onRecovery: (RouterSyncError.Recovery) -> Unit,
    onSetup: () -> Unit,
    onScan: () -> Unit,
    onScanImage: () -> Unit,
    onDismiss: () -> Unit,
    onCancel: () -> Unit,
    onLoginPage: () -> Unit,
    onJoinRouterWiFi: () -> Unit,
    onReconnectHotel: () -> Unit,
    onPickNetwork: () -> Unit,
    need: LocationNeed,
    onRetrySignIn: (() -> Unit)?,
    accessory: @Composable () -> Unit,
) {
    val phase = state.phase
    if (phase is RouterSyncModel.Phase.Working) {
        // While work is running the only action is cancelling it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = if (compact) 12.dp else 16.dp,
                    top = if (compact) 2.dp else 4.dp,
                    end = if (compact) 12.dp else 16.dp,
                    bottom = if (compact) 12.dp else 16.dp
                )
        ) {
            SignOutlinedButton(
                L("Annulla", "Cancel"),
                Icons.Filled.Close,
                onCancel,
                compact = compact
            )
        }
        // Returning here keeps the sign-in refusal, the finishing note and the router notes hidden
        // while work runs, so the cancel button is the panel's only content.
        return
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = if (compact) 12.dp else 16.dp,
                top = if (phase is RouterSyncModel.Phase.Failed) {
                    if (compact) 12.dp else 16.dp
                } else {
                    if (compact) 2.dp else 4.dp
                },
                end = if (compact) 12.dp else 16.dp,
                bottom = if (compact) 12.dp else 16.dp
            )
    ) {
        // The hotel sign-in actions replace the phase actions instead of adding to them, so the
        // accessory and the setup or scan actions are not drawn here.
        if (showsHotelLogin(state)) {
            SignButton(
                L("Apri la pagina di accesso", "Open the sign-in page"),
                Icons.Filled.Explore,
                onLoginPage,
                compact = compact
            )
            SecondaryLink(
                L("Non compare? Ricollega il router", "Not showing? Reconnect the router"),
                Icons.Filled.Refresh,
                onReconnectHotel
            )
        } else {
            PhaseActions(
                state,
                platform,
                compact,
                handOffEnabled,
                onHandOff,
                onRecovery,
                onSetup,
                onScan,
                onScanImage,
                onDismiss,
                onLoginPage,
                onJoinRouterWiFi,
                onPickNetwork,
                need,
                accessory
            )
        }
        // A refused router sign-in is only shown while idle; it is never retried automatically.
        state.routerSignInError?.takeIf { phase is RouterSyncModel.Phase.Idle }?.let { refusal ->
            RouterNote(
                refusal.message + L(
                    " RouterSync non riprova da solo, cos\u00ec il router non blocca l'accesso.",
                    " RouterSync won't try again on its own, so the router doesn't lock you out."
                ),
                compact
            )
            // A RETRY recovery gets no link of its own: retrying goes only through onRetrySignIn,
            // so when that is null a RETRY refusal shows the note with no link at all.
            if (refusal.recovery != RouterSyncError.Recovery.RETRY) {
                // A null label means this recovery has no link, and only the note is shown.
                recoveryLabel(refusal.recovery, true)?.let { label ->
                    SecondaryLink(label, recoveryIcon(refusal.recovery), { onRecovery(refusal.recovery) })
                }
            }
            if (onRetrySignIn != null) {
                SecondaryLink(L("Riprova", "Try again"), Icons.Filled.Refresh, onRetrySignIn)
            }
        }
        // Shown only after success, while the router is still being finished.
        if (phase is RouterSyncModel.Phase.Succeeded && state.isFinishing) {
            RouterNote(
                L(
                    "RouterSync sta ancora sistemando il router: puoi chiudere, finisce da solo.",
                    "RouterSync is still finishing up on the router: you can close this, it finishes on its own."
                ),
                compact
            )
        }
        // Router notes always come last, after any refusal or finishing note.
        for (note in routerNotes(state)) {
            RouterNote(note, compact)
        }
    }
}
