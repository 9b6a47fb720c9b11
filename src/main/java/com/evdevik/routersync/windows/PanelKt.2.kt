@file:JvmName("PanelKt")

package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.core.VPNIssue
import com.evdevik.routersync.ui.BackupRow
import com.evdevik.routersync.ui.KnownHeader
import com.evdevik.routersync.ui.KnownNetworksCard
import com.evdevik.routersync.ui.NetworkCard
import com.evdevik.routersync.ui.VPNRow
import com.evdevik.routersync.ui.VPNUnavailableRow

/**
 * Windows panel body. Every row is drawn with compact = true.
 */
@Composable
private fun Content(state: RouterSyncModel.State, actions: PanelActions, listMessage: String?, passwordsOnDrive: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        NetworkCard(
            state = state,
            device = L(italian = "questo PC", english = "this PC"),
            onHandOff = actions::handOff,
            onRecovery = actions::recover,
            onSetup = actions::setUp,
            onDismiss = actions::dismiss,
            onCancel = actions::cancelHandoff,
            onLoginPage = actions::openLoginPage,
            onReconnectHotel = actions::reconnectHotel,
            platform = DevicePlatform.WINDOWS,
            compact = true,
            onPickNetwork = actions::pickNetwork,
            passwordsOnDrive = passwordsOnDrive,
            onRetrySignIn = actions::retrySignIn,
        )

        // While setup is still needed, only the network card shows; the VPN, backup, known-network
        // and automatic rows are all hidden.
        if (!state.needsSetup) {
            // The VPN switch when a status is known; otherwise the reason it isn't.
            state.vpn?.let { vpn ->
                VPNRow(
                    vpn = vpn,
                    isSwitching = state.isSwitchingVPN,
                    lastError = state.vpnError,
                    onSet = actions::setVPN,
                    compact = true,
                    kind = state.settings.kind,
                )
            } ?: VPNUnavailableRow(
                issue = state.vpnIssue ?: VPNIssue.OutOfReach,
                onCheckAgain = actions::refresh,
                onOpenRouterPage = actions::openPanel,
                compact = true,
            )

            // Unlike the VPN row, nothing is drawn in place of a missing backup state.
            state.backup?.let { backup ->
                BackupRow(backup, compact = true)
            }

            // The 4 dp spacing, against 12 dp between cards, keeps the header close to the list it
            // labels.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                KnownHeader(state.isPro, state.lockedNetworkCount, L(
                    italian = "Per dimenticarne una, usa ⋮ accanto al nome.",
                    english = "To forget one, use ⋮ next to its name.",
                ), actions::showPro, compact = true)
                // Editing a network opens the same Pro prompt as the header. It does not open an
                // editor.
                KnownNetworksCard(
                    networks = state.knownNetworks,
                    isWorking = state.isWorking,
                    listMessage = listMessage,
                    onUse = actions::useKnown,
                    onEdit = actions::showPro,
                    onForget = actions::forget,
                    compact = true,
                    realPasswords = state.appKeepsSavedNetworks,
                )
            }

            // Sets the automatic row apart from the known-networks list above it.
            HorizontalDivider()
            AutomaticRow(state, actions)
        }
    }
}
