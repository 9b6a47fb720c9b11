package com.evdevik.routersync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.HandoffStage
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel

/** Is the Wi-Fi name withheld because Location is denied or precise location is off? */
private val RouterSyncModel.State.hidesNetworkName: Boolean
    get() = networkIssue == RouterSyncError.LocationDenied ||
            networkIssue == RouterSyncError.PreciseLocationOff

/**
 * The sign-in card: a band showing the status sign for the current handoff
 * phase, the device/router strip (hidden while failed) and the action panel.
 */
@Composable
fun NetworkCard(
    state: RouterSyncModel.State,
    device: String,
    onHandOff: () -> Unit,
    onRecovery: (RouterSyncError.Recovery) -> Unit,
    onSetup: () -> Unit,
    onScan: () -> Unit,
    onScanImage: () -> Unit,
    onDismiss: () -> Unit,
    onCancel: () -> Unit,
    onLoginPage: () -> Unit,
    onJoinRouterWiFi: () -> Unit,
    modifier: Modifier = Modifier,
    onReconnectHotel: () -> Unit = {},
    handOffEnabled: Boolean = true,
    platform: DevicePlatform = DevicePlatform.ANDROID,
    /** Tighter layout. */
    compact: Boolean = false,
    /** Opens the network picker; may be null. */
    onPickNetwork: (() -> Unit)? = null,
    /** Which location permission the card asks for. */
    locationNeed: LocationNeed = LocationNeed.ACCESS,
    passwordsOnDrive: Boolean = false,
    /** Retries sign-in; may be null. */
    onRetrySignIn: (() -> Unit)? = null,
    /** Drawn by the panel alongside its actions. */
    accessory: @Composable () -> Unit = { OrbStatus() }
) {
    val failed = state.phase is RouterSyncModel.Phase.Failed
    val haptics = LocalHapticFeedback.current
    // The key changes only when what the sign shows changes, so the haptic effect below restarts
    // once per visible transition. Idle folds in the inputs that pick the idle sign, and Working
    // folds in stage and step text, so every new step counts as a change.
    val transitionKey = when (val phase = state.phase) {
        RouterSyncModel.Phase.Idle -> "idle-${state.candidateSSID}-${state.isOnRouterWiFi}-${state.needsSetup}-${state.needsHotelLogin}"
        is RouterSyncModel.Phase.Working -> "working-${phase.step.stage}-${phase.step.text}"
        is RouterSyncModel.Phase.Succeeded -> if (state.needsHotelLogin) "done-login" else "done"
        is RouterSyncModel.Phase.Failed -> "failed"
    }
    LaunchedEffect(transitionKey) {
        when {
            // This must be an exact match: a success with a pending hotel login has the key
            // "done-login" and gets no confirm haptic, while idle keys get none at all.
            transitionKey == "done" -> haptics.performHapticFeedback(HapticFeedbackType.Confirm)
            transitionKey == "failed" -> haptics.performHapticFeedback(HapticFeedbackType.Reject)
            // Working keys carry the stage and step text after the prefix, so only the prefix can
            // be matched; each new step ticks once.
            transitionKey.startsWith("working") -> haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
        }
    }
    // The same shape clips the background and draws the rim, so the two corners stay aligned.
    val shape = RoundedCornerShape(Brand.signRadius(compact))
    // With precise location off, a plain access need is raised to the precise one.
    val connectNeed =
        if (state.networkIssue == RouterSyncError.PreciseLocationOff && locationNeed == LocationNeed.ACCESS)
            // This adjusted need goes to both the strip and the panel, so they ask for the same
            // permission.
            LocationNeed.PRECISE else locationNeed
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brand.nightDeep)
            // On a dark background the card gets a faint white rim.
            .then(
                if (MaterialTheme.colorScheme.background.luminance() < 0.5f)
                    Modifier.border(0.5.dp, Color.White.copy(alpha = 0.12f), shape)
                else Modifier
            )
    ) {
        // The display name is also the last fallback for the hotel-login title and the subtitle of
        // the idle candidate sign.
        val displayName = state.settings.displayName
        val signText: SignText = when {
            // A pending hotel login takes precedence over the phase.
            showsHotelLogin(state) -> {
                // The title prefers the network just joined, then the stored hotel network, then
                // the display name; it is never null.
                val ssid = (state.phase as? RouterSyncModel.Phase.Succeeded)?.result?.ssid
                    ?: state.hotelNetwork ?: displayName
                SignText(
                    icon = Icons.AutoMirrored.Filled.Login,
                    title = ssid,
                    subtitle = L("Chiede l'accesso", "Asks you to sign in"),
                    tone = SignText.Tone.PATH
                )
            }
            else -> when (val phase = state.phase) {
            is RouterSyncModel.Phase.Working -> {
                val stage = phase.step.stage
                val icon = when (stage) {
                    HandoffStage.NETWORK -> Icons.Filled.Wifi
                    HandoffStage.ROUTER_WIFI -> Icons.Filled.Router
                    HandoffStage.SENDING -> Icons.AutoMirrored.Filled.ArrowForward
                    HandoffStage.ONLINE -> Icons.Filled.CellTower
                }
                SignText(
                    icon = icon,
                    title = state.pendingTarget?.ssid ?: state.candidateSSID
                        ?: state.currentNetwork?.ssid ?: L("Il tuo Wi-Fi", "Your Wi-Fi"),
                    subtitle = phase.step.signLine(displayName),
                    tone = SignText.Tone.PATH
                )
            }
            is RouterSyncModel.Phase.Succeeded -> SignText(
                icon = Icons.Filled.Check,
                title = phase.result.ssid,
                subtitle = L("Router online", "Router online"),
                tone = SignText.Tone.PATH
            )
            is RouterSyncModel.Phase.Failed -> SignText(
                icon = Icons.Filled.PriorityHigh,
                title = phase.error.failureTitle,
                subtitle = null,
                tone = SignText.Tone.ALERT
            )
            // The order of the branches decides which idle sign shows when several conditions hold
            // at once. The location-hidden sign shows only when there is neither a candidate nor
            // the router's Wi-Fi to name.
            RouterSyncModel.Phase.Idle -> when {
                // A router that still needs setup outranks everything else.
                state.needsSetup -> SignText(
                    icon = Icons.Filled.Router,
                    title = L("Configura il router", "Set up your router"),
                    subtitle = null,
                    tone = SignText.Tone.PLAIN
                )
                // This must come before the plain candidate branch, or a network the router
                // already uses would still show the hand-off arrow.
                state.candidateSSID != null && state.routerAlreadyOnNetwork() -> SignText(
                    icon = Icons.Filled.Check,
                    title = state.candidateSSID!!,
                    subtitle = L("Il router è già su questa rete", "The router is already on this network"),
                    tone = SignText.Tone.PLAIN
                )
                state.candidateSSID != null -> SignText(
                    icon = Icons.AutoMirrored.Filled.ArrowForward,
                    title = state.candidateSSID!!,
                    subtitle = displayName,
                    tone = SignText.Tone.PATH,
                    mirrored = true
                )
                state.isOnRouterWiFi && state.currentNetwork != null -> SignText(
                    icon = Icons.Filled.Router,
                    title = state.currentNetwork!!.ssid,
                    subtitle = L("Sei sul Wi-Fi del router", "You're on the router's Wi-Fi"),
                    tone = SignText.Tone.PLAIN
                )
                // The name is unreadable while Location gates it.
                state.hidesNetworkName -> SignText(
                    icon = Icons.Filled.LocationOff,
                    title = L("Nome della rete nascosto", "Network name hidden"),
                    subtitle = null,
                    tone = SignText.Tone.PLAIN
                )
                else -> SignText(
                    icon = Icons.Filled.WifiOff,
                    title = L("Nessun Wi-Fi", "No Wi-Fi"),
                    subtitle = null,
                    tone = SignText.Tone.PLAIN
                )
            }
        }
        }
        // The candidate flag is true only while idle, even if a candidate SSID remains set during
        // work or after it.
        Band(
            signText,
            failed,
            onDismiss,
            isIdleWithCandidate = state.phase is RouterSyncModel.Phase.Idle && state.candidateSSID != null,
            compact = compact
        )
        // A failure shows only the band and the panel; the strip is omitted.
        if (!failed) Strip(state, device, platform, compact, connectNeed, passwordsOnDrive)
        // The panel always gets the original callbacks, with null for network picking or retry
        // when the caller provides none.
        Panel(
            state, platform, compact, handOffEnabled, onHandOff, onRecovery, onSetup, onScan, onScanImage, onDismiss,
            onCancel, onLoginPage, onJoinRouterWiFi, onReconnectHotel, onPickNetwork, connectNeed, onRetrySignIn,
            accessory
        )
    }
}
