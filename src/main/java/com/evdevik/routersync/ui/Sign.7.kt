package com.evdevik.routersync.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.NetworkWifi
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel

// ----- The action area, one branch per state. -----

@Composable
private fun PhaseActions(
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
    onLoginPage: () -> Unit,
    onJoinRouterWiFi: (() -> Unit)?,
    onPickNetwork: (() -> Unit)?,
    need: LocationNeed,
    accessory: @Composable () -> Unit,
) {
    // Offers picking a different network, when the caller supports it.
    val pickNetwork: @Composable () -> Unit = {
        onPickNetwork?.let { pick ->
            if (state.candidateSSID != null) {
                // Shown only when the caller supplies a picker and a candidate network exists.
                SignOutlinedButton(
                    title = NearbyText.pickNetwork,
                    icon = Icons.Filled.NetworkWifi,
                    onClick = pick,
                    compact = compact,
                )
            }
        }
    }

    // Working offers no actions, so nothing can be started twice.
    when (val phase = state.phase) {
        // Branch order matters: setup wins over everything, and the "already on network" check
        // must come before the plain candidate case, since both need a non-null candidateSSID.
        RouterSyncModel.Phase.Idle ->
            if (state.needsSetup) {
                SignButton(L("Configura", "Set up"), Icons.Filled.Tune, onSetup, compact = compact)
            } else if (state.candidateSSID != null && state.routerAlreadyOnNetwork()) {
                // The router already runs the candidate network.
                onJoinRouterWiFi?.let { join ->
                    SecondaryLink(
                        title = L("Collega il telefono al Wi-Fi del router", "Join the router's Wi-Fi on this phone"),
                        icon = Icons.Filled.Wifi,
                        onClick = join,
                    )
                }
                // The repeat hand-off checks only state.canHandOff, not handOffEnabled.
                SecondaryLink(
                    title = L("Passa di nuovo", "Hand it over again"),
                    icon = Icons.Filled.Refresh,
                    onClick = onHandOff,
                    enabled = state.canHandOff,
                )
                pickNetwork()
            } else if (state.candidateSSID != null) {
                // The accessory sits directly above the hand-off button.
                accessory()
                // Enabled only when the model allows a hand-off and the caller's handOffEnabled is
                // also true.
                SignButton(
                    title = L("Passa al router", "Hand to router"),
                    icon = Icons.AutoMirrored.Filled.ArrowForward,
                    onClick = onHandOff,
                    enabled = state.canHandOff && handOffEnabled,
                    compact = compact,
                )
                pickNetwork()
            } else if (state.hidesNetworkName) {
                val shouldOpenSettings = need == LocationNeed.IN_SETTINGS
                SignButton(
                    title = locationButton(need),
                    icon = if (shouldOpenSettings) Icons.Filled.Settings else Icons.Filled.LocationOn,
                    onClick = remember(onRecovery) { {
                        // The same recovery is sent whatever need is; need only changes the title
                        // and icon.
                        onRecovery(RouterSyncError.Recovery.OPEN_LOCATION_SETTINGS)
                    } },
                    compact = compact,
                )
                // The QR alternative is not offered on Windows.
                if (platform != DevicePlatform.WINDOWS) {
                    SecondaryLink(
                        title = L("Oppure inquadra il QR della rete", "Or scan the network's QR code"),
                        icon = Icons.Filled.QrCodeScanner,
                        onClick = onScan,
                    )
                }
                pickNetwork()
            } else if (platform == DevicePlatform.WINDOWS) {
                // Windows gets a hint instead of a scan button, worded by whether the device is
                // already on the router's Wi-Fi.
                Text(
                    if (state.isOnRouterWiFi) L("Collegati alla rete da passargli", "Join the network to hand over")
                    else L("Collega questo PC alla rete da passare", "Connect this PC to the network to hand over"),
                    color = Brand.onSign.copy(alpha = 0.82f),
                    fontSize = 14.sp,
                )
                pickNetwork()
            } else {
                // The scan button is disabled while state.isWorking is true.
                val shouldEnable = state.isWorking
                SignButton(
                    L("Inquadra il QR del Wi-Fi", "Scan the Wi-Fi QR code"),
                    Icons.Filled.QrCodeScanner,
                    onClick = onScan,
                    enabled = !shouldEnable,
                    compact = compact,
                    prominent = true,
                )
                FromImageLink(onScanImage)
                pickNetwork()
            }
        is RouterSyncModel.Phase.Working ->
            Unit // Nothing to offer while working.
        is RouterSyncModel.Phase.Failed -> {
            val error = phase.error
            Text(
                text = error.message,
                color = Brand.onSign.copy(alpha = 0.9f),
                fontSize = 16.sp,
            )
            error.technicalDetail?.let { detail ->
                val clipboard = LocalClipboardManager.current
                SecondaryLink(
                    title = L("Copia i dettagli", "Copy details"),
                    icon = Icons.Filled.ContentCopy,
                    onClick = remember(clipboard, detail) { {
                        clipboard.setText(AnnotatedString(detail))
                    } },
                )
            }
            // The accessory appears in a failure only when the recovery is a password entry.
            if (error.recovery == RouterSyncError.Recovery.ENTER_PASSWORD) {
                // The password entry sits right above the button that uses it.
                accessory()
            }
            // The single recovery this failure asks for, if any.
            recoveryLabel(
                recovery = error.recovery,
                inlinePassword = platform == DevicePlatform.ANDROID,
            )?.let { label ->
                SignButton(
                    title = label,
                    icon = recoveryIcon(error.recovery),
                    onClick = remember(onRecovery, error) { { onRecovery(error.recovery) } },
                    compact = compact,
                )
            }
            if (onPickNetwork != null) {
                // Dismisses the failure first, then opens the network picker.
                SignOutlinedButton(
                    title = NearbyText.another,
                    icon = Icons.Filled.Wifi,
                    onClick = remember(onDismiss, onPickNetwork) { { onDismiss(); onPickNetwork() } },
                    compact = compact,
                )
            }
        }
        is RouterSyncModel.Phase.Succeeded -> {
            // Done dismisses the result. The join link follows only when the caller can join and
            // the device is not already on the router's Wi-Fi.
            SignButton(L("Fatto", "Done"), Icons.Filled.Check, onDismiss, compact = compact)
            // Offer joining the router's Wi-Fi only when not already on it.
            if (onJoinRouterWiFi != null && !state.isOnRouterWiFi) {
                SecondaryLink(
                    title = L("Collega il telefono al Wi-Fi del router", "Join the router's Wi-Fi on this phone"),
                    icon = Icons.Filled.Wifi,
                    onClick = onJoinRouterWiFi,
                )
            }
            SecondaryLink(L("Pagina di accesso della rete", "Network sign-in page"),
                Icons.Filled.Explore, onLoginPage)
        }
    }
}
