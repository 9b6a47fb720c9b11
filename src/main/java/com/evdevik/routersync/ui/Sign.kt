/*
 * Draws the router handoff card in Jetpack Compose from one RouterSyncModel.State. NetworkCard
 * turns the phase and the state's flags into a SignText for the band, then stacks Band, Strip and
 * Panel in a rounded column. Band animates between signs through SignHero, Strip shows progress or
 * a status readout with an optional info button, and Panel shows the actions through PhaseActions.
 * Every composable only reads the same state, and every user action leaves through the callback
 * lambdas. showsHotelLogin is checked first in the band, strip, info texts and panel, so a pending
 * hotel sign-in outranks the phase in all of them at once.
 */
package com.evdevik.routersync.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.NetworkWifi
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.CurrentNetwork
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.HandoffStage
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RepeaterStatus
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel

/** Is the Wi-Fi name withheld because Location is denied or precise location is off? */
private val RouterSyncModel.State.hidesNetworkName: Boolean
    get() = networkIssue == RouterSyncError.LocationDenied ||
            networkIssue == RouterSyncError.PreciseLocationOff

/** What the band shows: an icon, a title, an optional subtitle and the tone that colours it.
 *  [pointsAtRouter] draws an arrow before the subtitle, which then names the router. */
internal data class SignText(
    val icon: ImageVector,
    val title: String,
    val subtitle: String?,
    val tone: Tone,
    val pointsAtRouter: Boolean = false,
) {
    /** PATH: on the way to the router (coral); ALERT: a failure (orange icon block); PLAIN: a state. */
    enum class Tone { PATH, ALERT, PLAIN }
}

/** The card's default accessory: a small orb in the sign's coral. */
@Composable
private fun OrbStatus() {
    // The outer box takes the full width only so that the 10dp circle can sit centred in whatever
    // slot the panel gives the accessory.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(Brand.coral))
    }
}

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
    onScan: () -> Unit = {},
    onScanImage: () -> Unit = {},
    onDismiss: () -> Unit,
    onCancel: () -> Unit,
    onLoginPage: () -> Unit,
    /** Joins the router's Wi-Fi on this device; null hides the offer. */
    onJoinRouterWiFi: (() -> Unit)? = null,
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
    // Three things depend on this flag: Strip is left out, SignHero overlays a dismiss button and
    // widens its end padding, and Panel uses a larger top padding.
    val failed = state.phase is RouterSyncModel.Phase.Failed
    // The haptic handle is read here during composition, because composition locals cannot be read
    // inside the LaunchedEffect coroutine.
    val haptics = LocalHapticFeedback.current
    // The key sums up the phase, plus the idle flags that change the sign, in one string. For
    // example, a Working step at stage SENDING with text "x" yields "working-SENDING-x", so each
    // new step text changes the key. A success that still needs a hotel login yields "done-login"
    // rather than "done".
    val transitionKey = when (val phase = state.phase) {
        RouterSyncModel.Phase.Idle -> "idle-${state.candidateSSID}-${state.isOnRouterWiFi}-${state.needsSetup}-${state.needsHotelLogin}"
        is RouterSyncModel.Phase.Working -> "working-${phase.step.stage}-${phase.step.text}"
        is RouterSyncModel.Phase.Succeeded -> if (state.needsHotelLogin) "done-login" else "done"
        is RouterSyncModel.Phase.Failed -> "failed"
    }
    // The effect runs once for each distinct key, so recompositions that keep the same key give no
    // repeat vibration.
    LaunchedEffect(transitionKey) {
        // Only three kinds of key trigger feedback. Idle keys never match, and "done-login"
        // matches neither "done" nor the "working" prefix, so a success that still needs the hotel
        // login stays silent.
        when {
            transitionKey == "done" -> haptics.performHapticFeedback(HapticFeedbackType.Confirm)
            transitionKey == "failed" -> haptics.performHapticFeedback(HapticFeedbackType.Reject)
            transitionKey.startsWith("working") -> haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
        }
    }
    // One shape is shared by the clip and the border, so that the rim follows the same rounded
    // corners as the background.
    val shape = RoundedCornerShape(Brand.signRadius(compact))
    // With precise location off, a plain access need is raised to the precise one.
    val need =
        if (state.networkIssue == RouterSyncError.PreciseLocationOff && locationNeed == LocationNeed.ACCESS)
            // For example, PreciseLocationOff with ACCESS gives PRECISE, while TURN_ON and
            // IN_SETTINGS pass through unchanged. The result feeds both the strip text and the
            // panel's location button, so the two always ask for the same thing.
            LocationNeed.PRECISE else locationNeed
    // The clip comes before the background so the dark fill is rounded. The optional border is
    // added after that, so it is drawn along the clipped edge.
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
        // The router's display name is the last fallback for the hotel title and the subtitle of
        // an idle candidate sign.
        val displayName = state.settings.displayName
        // SignText is a data class, so AnimatedContent compares signs by value: only a sign whose
        // fields actually change slides in, and identical rebuilds do not animate.
        val signText: SignText = when {
            // A pending hotel login takes precedence over the phase.
            showsHotelLogin(state) -> {
                // Title fallback: the successful result's SSID, then hotelNetwork, then the
                // display name. In the idle case, the phase is not Succeeded, so the chain starts
                // at hotelNetwork.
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
                // The when below has no else and covers four HandoffStage values, so adding a
                // stage fails compilation here until it gets an icon.
                val stage = phase.step.stage
                val icon = when (stage) {
                    HandoffStage.NETWORK -> Icons.Filled.Wifi
                    HandoffStage.ROUTER_WIFI -> Icons.Filled.Router
                    HandoffStage.SENDING -> Icons.AutoMirrored.Filled.ArrowForward
                    HandoffStage.ONLINE -> Icons.Filled.CellTower
                }
                // Title fallback: the pending target's SSID, then the candidate, then the current
                // network, then a fixed "Your Wi-Fi" label when none of them is known.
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
            // The idle branches are tried top to bottom and the first one that matches wins. For
            // example, needsSetup with a candidate present still shows the setup sign.
            RouterSyncModel.Phase.Idle -> when {
                // A router that still needs setup outranks everything else.
                state.needsSetup -> SignText(
                    icon = Icons.Filled.Router,
                    title = L("Configura il router", "Set up your router"),
                    subtitle = null,
                    tone = SignText.Tone.PLAIN
                )
                // candidateSSID is checked for null earlier in the same condition, and the !! in
                // the title relies on that check.
                state.candidateSSID != null && state.routerAlreadyOnNetwork() -> SignText(
                    icon = Icons.Filled.Check,
                    title = state.candidateSSID!!,
                    subtitle = L("Il router è già su questa rete", "The router is already on this network"),
                    tone = SignText.Tone.PLAIN
                )
                // Here the subtitle is the router's display name and pointsAtRouter is set, so
                // SignHero can draw "candidate → router" as an arrow before that name.
                state.candidateSSID != null -> SignText(
                    icon = Icons.AutoMirrored.Filled.ArrowForward,
                    title = state.candidateSSID!!,
                    subtitle = displayName,
                    tone = SignText.Tone.PATH,
                    pointsAtRouter = true
                )
                // This is reached only when there is no candidate, so being on the router's Wi-Fi
                // shows that network's name with a plain tone.
                state.isOnRouterWiFi && state.currentNetwork != null -> SignText(
                    icon = Icons.Filled.Router,
                    title = state.currentNetwork.ssid,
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
        // isIdleWithCandidate repeats the condition of the pointsAtRouter branch from the live
        // state. SignHero needs both to be true before it draws the arrow.
        Band(
            signText,
            failed,
            onDismiss,
            isIdleWithCandidate = state.phase is RouterSyncModel.Phase.Idle && state.candidateSSID != null,
            compact = compact
        )
        // When failed, the strip is left out entirely. The band then sits directly above the
        // panel, which is why Panel adds its larger top padding in that case.
        if (!failed) Strip(state, device, platform, compact, need, passwordsOnDrive)
        // The arguments are positional, and several are () -> Unit lambdas, so swapping two of
        // them would still compile. Keep this order in step with Panel's parameter list.
        Panel(
            state, platform, compact, handOffEnabled, onHandOff, onRecovery, onSetup, onScan, onScanImage, onDismiss,
            onCancel, onLoginPage, onJoinRouterWiFi, onReconnectHotel, onPickNetwork, need, onRetrySignIn,
            accessory
        )
    }
}

/** Vero quando va mostrato l'accesso alla rete dell'hotel. */
private fun showsHotelLogin(state: RouterSyncModel.State): Boolean =
    when (state.phase) {
        is RouterSyncModel.Phase.Succeeded -> state.needsHotelLogin
        // In attesa: solo senza rete candidata e senza configurazione in sospeso.
        RouterSyncModel.Phase.Idle ->
            state.needsHotelLogin && state.candidateSSID == null && !state.needsSetup
        else -> false
    }

/** La fascia-stato: anima il cambio di [SignText] con un [AnimatedContent]. */
@Composable
private fun Band(
    sign: SignText,
    failed: Boolean,
    onDismiss: () -> Unit,
    isIdleWithCandidate: Boolean,
    compact: Boolean,
) {
    // targetState changes are compared with equals, so each new SignText value starts a
    // transition. The content lambda gets the sign for its own slot, while failed, compact and
    // isIdleWithCandidate are always the latest values, even for the outgoing slot.
    AnimatedContent(
        targetState = sign,
        modifier = Modifier.semantics { bandLiveRegion() },
        transitionSpec = { bandTransition() },
        label = "band",
    ) { current ->
        SignHero(current, failed, onDismiss, compact, isIdleWithCandidate)
    }
}

/** Riga della fascia: contenuti a capo in un [FlowRow] e, se c'è un testo
 *  informativo, il pulsante info. */
@Composable
private fun Strip(
    state: RouterSyncModel.State,
    device: String,
    platform: DevicePlatform,
    compact: Boolean,
    need: LocationNeed,
    passwordsOnDrive: Boolean,
) {
    // One muted ink is shared by every item in the strip, so the status text, icons and counter
    // match.
    val muted = Brand.onSign.copy(alpha = 0.82f)
    // The end padding is only 4dp because the info button, when present, takes the end slot and
    // carries its own touch padding. The minimum height is 36dp when compact and 44dp otherwise.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 36.dp else 44.dp)
            .padding(start = if (compact) 12.dp else 16.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Contenuti a capo quando lo spazio non basta.
        FlowRow(
            modifier = Modifier.weight(1f).padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // StripContent can emit several sibling items, such as the security row and the router
            // status. FlowRow wraps them onto a new line when they do not fit beside the info
            // button.
            StripContent(state, device, muted, need)
        }
        // The info button appears only when infoText returns a body. Its title comes separately
        // from infoTitle and may be null.
        infoText(state, device, platform, passwordsOnDrive)?.let { info ->
            InfoButton(info, infoTitle(state), Brand.onSign.copy(alpha = 0.75f))
        }
    }
}

/** Etichetta del pulsante per l'azione sulla posizione richiesta. */
private fun locationButton(need: LocationNeed): String = when (need) {
    // This when has no else and covers every LocationNeed, so a new need fails compilation here
    // until it gets a label. PhaseActions pairs the IN_SETTINGS label with a settings icon.
    LocationNeed.ACCESS -> L("Consenti la posizione", "Allow location")
    LocationNeed.PRECISE -> L("Consenti la posizione precisa", "Allow precise location")
    LocationNeed.TURN_ON -> L("Attiva la posizione", "Turn on location")
    LocationNeed.IN_SETTINGS -> L("Apri le impostazioni", "Open settings")
}

/**
 * Picks one readout per state, with the same priority as the band: a pending hotel login first,
 * then the phase.
 */
@Composable
private fun StripContent(state: RouterSyncModel.State, device: String, muted: Color, need: LocationNeed) { // The quiet status line
    if (showsHotelLogin(state)) {                                  // Top priority: the router is connected but the internet isn't reachable
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Icon(Icons.Filled.Warning, contentDescription = null, tint = muted, modifier = Modifier.size(15.dp)) // A warning glyph to flag the problem
            Text(
                text = L("Il router \u00e8 collegato, internet no", "The router is connected, the internet isn't"),
                color = muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    } else when (val phase = state.phase) {
        is RouterSyncModel.Phase.Working -> {
            val stage = phase.step.stage                           // Which handoff step is running, to render progress
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.clearAndSetSemantics { describeStage(stage) }, // Announces progress as a single label instead of the individual segments
            ) {
                // Segments are compared by enum order. For a stage with ordinal 1, the first two
                // of the four segments are coral and the rest are faint.
                for (each in HandoffStage.entries) Box(            // One segment per stage, drawn left to right
                    modifier = Modifier
                        .width(24.dp)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(
                            if (each <= stage) Brand.coral         // Filled = this stage is done or current
                            else Brand.onSign.copy(alpha = 0.18f)  // Unfilled = not reached yet, drawn faint
                        ),
                )
            }
            // For a stage with ordinal 1, this reads "2/4". The counter sits outside the Row whose
            // semantics were cleared, so it stays readable on its own.
            Text(                                                  // The "n/total" counter after the segments
                text = "${stage.ordinal + 1}/${HandoffStage.entries.size}",
                color = muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
        }
        is RouterSyncModel.Phase.Succeeded -> Readouts(phase.result.status, state, muted) // On success, show the readouts of the result's status
        is RouterSyncModel.Phase.Failed -> Unit                    // On failure the strip stays blank
        // The idle checks run in the band's order for setup, candidate and hidden name. The band's
        // already-on-network and on-router-Wi-Fi cases fall into the candidate branch or the plain
        // router status here.
        RouterSyncModel.Phase.Idle -> {                            // Before anything runs
            if (state.needsSetup) {
                Text(                                              // First run: ask for the router's Wi-Fi name and password
                    text = L("Nome del Wi-Fi e password del router", "The router's Wi-Fi name and password"),
                    color = muted,
                    fontSize = 14.sp,
                )
            } else if (state.candidateSSID != null) {              // A candidate network is visible: show its security type
                // Both whens below have no else and cover all three security values, so the icon
                // and the word always stay paired.
                val security = state.candidateSecurity
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    Icon(                                          // Lock vs LockOpen encodes security at a glance; Wifi when it's unknown
                        imageVector = when (security) {
                            CurrentNetwork.Security.OPEN -> Icons.Filled.LockOpen
                            CurrentNetwork.Security.SECURED -> Icons.Filled.Lock
                            CurrentNetwork.Security.UNKNOWN -> Icons.Filled.Wifi
                        },
                        contentDescription = null,
                        tint = muted,
                        modifier = Modifier.size(15.dp),
                    )
                    val what = when (security) {                   // Map security to a plain word
                        CurrentNetwork.Security.OPEN -> L("Aperta", "Open")
                        CurrentNetwork.Security.SECURED -> L("Protetta", "Secured")
                        CurrentNetwork.Security.UNKNOWN -> L("Wi-Fi", "Wi-Fi")
                    }
                    Text(text = what, color = muted, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
                // The router status is a sibling of the security row rather than a child, so
                // FlowRow can wrap it onto its own line.
                RouterStatus(state, muted)                         // And the router state alongside it
            } else if (state.hidesNetworkName) {                   // The network name is hidden: explain what location setting is needed
                // need has already been raised to PRECISE in NetworkCard when precise location is
                // off, so the text matches the panel's button.
                Text(
                    text = when (need) {
                        LocationNeed.ACCESS -> L("Serve l'accesso alla posizione", "Location access needed")
                        LocationNeed.PRECISE -> L("Serve la posizione precisa", "Precise location needed")
                        LocationNeed.IN_SETTINGS -> L(
                            "Consentila da Impostazioni \u203a Autorizzazioni \u203a Posizione",
                            "Allow it in Settings \u203a Permissions \u203a Location",
                        )
                        LocationNeed.TURN_ON -> L("La posizione \u00e8 spenta", "Location is off")
                    },
                    color = muted,
                    fontSize = 14.sp,
                )
            } else {                                               // Otherwise just show the router state
                RouterStatus(state, muted)
            }
        }
    }
}

// Router line: status dot + short status text.
@Composable
private fun RouterStatus(state: RouterSyncModel.State, muted: Color) {
    // The dot colour and the text both come from RouterStatusText for the same state. Long text
    // stops at two lines with an ellipsis.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        StatusDot(RouterStatusText.dotColor(state))
        Text(
            text = RouterStatusText.short(state),
            color = muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Address and signal when known, each in Monospace; with neither, the router's display name.
@Composable
private fun Readouts(status: RepeaterStatus, state: RouterSyncModel.State, muted: Color) {
    // Each known value becomes its own Text item in the strip's FlowRow. For example, a signal of
    // -60 renders as "-60 dBm".
    status.ipAddress?.let { ipAddress ->
        Text(
            "IP " + ipAddress,
            color = muted,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
    status.signal?.let { signal ->
        Text(
            "$signal dBm",
            color = muted,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
    // When both readouts are missing, the strip would otherwise be empty, so the router's display
    // name fills it.
    if (status.ipAddress == null && status.signal == null) {
        Text(
            state.settings.displayName,
            color = muted,
            fontSize = 14.sp,
        )
    }
}

// Title of the info card for the current state, or null when there is none.
private fun infoTitle(state: RouterSyncModel.State): String? = when {
    // The order mirrors infoText, so a hotel sign-in title pairs with the hotel sign-in body.
    showsHotelLogin(state) -> L("Accesso all'hotel", "Hotel sign-in")
    // Idle is an object and is compared with ==, while the other phases carry data and are matched
    // with is.
    state.phase == RouterSyncModel.Phase.Idle -> when {
        state.candidateSSID != null -> L("Come funziona", "How it works")
        state.hidesNetworkName && !state.isOnRouterWiFi -> L("Perché la posizione", "Why location")
        else -> null
    }
    state.phase is RouterSyncModel.Phase.Succeeded -> L("E adesso?", "What now?")
    else -> null
}

// Body of the info card for the current state, or null when there is none.
private fun infoText(
    state: RouterSyncModel.State,
    device: String,
    platform: DevicePlatform,
    passwordsOnDrive: Boolean,
): String? = when {
    // The two flags split users in two: free users get alertsWithPro, while Pro users get
    // learnsLength only on Android.
    showsHotelLogin(state) -> HotelLoginText.info(
        length = state.hotelLoginLength,
        alertsWithPro = !state.isPro,
        learnsLength = state.isPro && platform == DevicePlatform.ANDROID,
    )
    // The first matching branch wins. The Windows checks come before the generic candidate and
    // router-Wi-Fi branches, so Windows never gets the Android wording about confirming or
    // scanning.
    state.phase == RouterSyncModel.Phase.Idle -> when {
        state.needsSetup -> L(
            "RouterSync entra nel router con la password del suo pannello e si collega al suo Wi-Fi quando serve. Le password restano cifrate su $device.",
            "RouterSync signs in to the router with its panel password and joins its Wi-Fi when needed. Passwords stay encrypted on $device.",
        )
        // The first sentence ends with a space so that passwordsGo joins it directly. A blank line
        // then separates the router status line.
        state.candidateSSID != null && platform == DevicePlatform.WINDOWS -> L(
            "RouterSync porta $device sul Wi-Fi del router e gli passa questa rete, con la password che Windows conosce già. ",
            "RouterSync moves $device onto the router's Wi-Fi and hands it this network, with the password Windows already knows. ",
        ) + passwordsGo(device, passwordsOnDrive) + "\n\n" + RouterStatusText.line(state)
        state.isOnRouterWiFi && platform == DevicePlatform.WINDOWS -> L(
            "Collegati alla rete nuova (quella dell'hotel, per esempio) e torna qui. Le reti salvate sono qui sotto.",
            "Join the new network (the hotel's, for example) and come back. Saved networks are below.",
        )
        state.candidateSSID != null -> L(
            "RouterSync porta $device sul Wi-Fi del router (Android chiede conferma) e gli passa questa rete con la password che inserisci. ",
            "RouterSync moves $device onto the router's Wi-Fi (Android asks to confirm) and hands it this network with the password you enter. ",
        ) + passwordsGo(device, passwordsOnDrive) + "\n\n" + RouterStatusText.line(state)
        // Android on the router's Wi-Fi with no candidate gets this body. On Windows, this case
        // was already caught by the branch above.
        state.isOnRouterWiFi -> L(
            "Inquadra il QR della rete (la card dell'hotel, per esempio): va dritta al router e $device resta dov'è. Oppure collega $device a quella rete e torna qui.",
            "Scan the network's QR code (the hotel card, for example): it goes straight to the router and $device stays put. Or join that network on $device and come back.",
        )
        // The body depends on the platform: the Windows text leaves out the QR option, which
        // Windows does not offer in PhaseActions.
        state.hidesNetworkName -> if (platform == DevicePlatform.WINDOWS) L(
            "Windows dà il nome della rete Wi-Fi solo alle app con accesso alla posizione. RouterSync non registra dove ti trovi e non lo invia a nessuno. Anche senza, puoi scegliere la rete tra quelle che vede il router.",
            "Windows shares the Wi-Fi network's name only with apps that have location access. RouterSync doesn't record where you are or send it to anyone. Without it, you can still pick the network from the ones the router sees.",
        ) else L(
            "Android dà il nome della rete Wi-Fi solo alle app con accesso alla posizione precisa. RouterSync non registra dove ti trovi e non lo invia a nessuno. Anche senza, puoi inquadrare il QR della rete o sceglierla tra quelle che vede il router.",
            "Android shares the Wi-Fi network's name only with apps that have precise location access. RouterSync doesn't record where you are or send it to anyone. Without it, you can still scan the network's QR code or pick it from the ones the router sees.",
        )
        // This is the idle fallback off Windows, a QR hint. On Windows, nothing matches and null
        // hides the info button.
        platform != DevicePlatform.WINDOWS -> L(
            "Con il QR, $device non deve collegarsi alla rete: va dritta al router.",
            "With a QR code, $device doesn't need to join the network: it goes straight to the router.",
        )
        else -> null
    }
    // The is check smart-casts state.phase, so result can be read directly. The second sentence
    // depends on whether the platform is ANDROID.
    state.phase is RouterSyncModel.Phase.Succeeded -> {
        val result = state.phase.result
        L(
            "Il router è collegato alla rete «${result.ssid}» e la ricorda per la prossima volta.",
            "The router is on \u201c${result.ssid}\u201d and remembers it for next time.",
        ) + if (platform == DevicePlatform.ANDROID) L(
            " Collega $device al Wi-Fi del router per navigare; se la rete chiede di accettare delle condizioni, apri lì la pagina di accesso.",
            " Join the router's Wi-Fi on $device to browse; if the network asks you to accept its terms, open the sign-in page there.",
        ) else L(
            " Se la rete chiede di accettare delle condizioni, apri la pagina di accesso da un dispositivo collegato al router.",
            " If the network asks you to accept its terms, open the sign-in page from a device connected to the router.",
        )
    }
    else -> null
}

// Where the passwords go: only to the router, or also to Google Drive when chosen.
private fun passwordsGo(device: String, passwordsOnDrive: Boolean): String =
    if (passwordsOnDrive)
        /**
         * The Drive sentence is chosen only by the caller's passwordsOnDrive flag, and the device
         * name is put into both wordings.
         */
        L(
            "Le password restano cifrate su $device e vanno al router e, come hai scelto, su Google Drive.",
            "Passwords stay encrypted on $device and go to the router and, as you chose, to Google Drive.",
        )
    else
        L(
            "Le password restano cifrate su $device e vanno solo al router.",
            "Passwords stay encrypted on $device and go only to the router.",
        )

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
    onJoinRouterWiFi: (() -> Unit)?,
    onReconnectHotel: () -> Unit,
    onPickNetwork: (() -> Unit)?,
    need: LocationNeed,
    onRetrySignIn: (() -> Unit)?,
    accessory: @Composable () -> Unit,
) {
    // The phase is read once, so every later check in this panel sees the same value.
    val phase = state.phase
    // While working, the early return skips the whole column, so sign-in refusals, the finishing
    // note and router notes are all hidden until the work ends.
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
            // Outlined rather than filled, so cancelling reads as the secondary choice. It calls
            // onCancel directly.
            SignOutlinedButton(
                L("Annulla", "Cancel"),
                Icons.Filled.Close,
                onCancel,
                compact = compact
            )
        }
        return
    }
    // When failed, the top padding grows from 4dp to 16dp (2dp to 12dp when compact), because the
    // strip that would sit above is not drawn.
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
        // A pending hotel login replaces PhaseActions completely. Its two actions are opening the
        // sign-in page and reconnecting the router.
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
            // PhaseActions has its own parameter order, which differs from Panel's: onLoginPage
            // comes before onJoinRouterWiFi and there is no onReconnectHotel.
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
            // RETRY is skipped here because a retry link comes only from onRetrySignIn below.
            // recoveryLabel is called with inlinePassword true, so ENTER_PASSWORD shows "Try
            // again" with the key icon, and NONE gives no link.
            if (refusal.recovery != RouterSyncError.Recovery.RETRY) {
                recoveryLabel(refusal.recovery, true)?.let { label ->
                    SecondaryLink(label, recoveryIcon(refusal.recovery), { onRecovery(refusal.recovery) })
                }
            }
            // The retry link depends only on the caller passing onRetrySignIn, not on the
            // refusal's recovery.
            if (onRetrySignIn != null) {
                SecondaryLink(L("Riprova", "Try again"), Icons.Filled.Refresh, onRetrySignIn)
            }
        }
        // This applies only after success. isFinishing adds a note that closing the card is fine.
        if (phase is RouterSyncModel.Phase.Succeeded && state.isFinishing) {
            RouterNote(
                L(
                    "RouterSync sta ancora sistemando il router: puoi chiudere, finisce da solo.",
                    "RouterSync is still finishing up on the router: you can close this, it finishes on its own."
                ),
                compact
            )
        }
        // The notes appear in a fixed order: address, band, then the DNS note. Any note that is
        // absent is dropped by routerNotes.
        for (note in routerNotes(state)) {
            RouterNote(note, compact)
        }
    }
}

// Note legate al router da mostrare nella schermata di accesso; quelle assenti vengono saltate.
private fun routerNotes(state: RouterSyncModel.State): List<String> = listOfNotNull(
    state.addressNote,
    state.bandNote,
    L("Per far comparire la pagina di accesso RouterSync ha messo in pausa il DNS cifrato del router: torna da solo appena sei online.",
      "To let the sign-in page show, RouterSync paused the router's encrypted DNS. It comes back once you're online.")
        .takeIf { state.dnsRelaxedForLogin },
)

/**
 * Shows one informational note with an icon. The icon is aligned to the top and nudged 1dp so it
 * lines up with the first line when the text wraps.
 */
@Composable
private fun RouterNote(note: String, compact: Boolean) {
    val ink = Brand.onSign.copy(alpha = 0.85f)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        Icon(
            Icons.Filled.Info, contentDescription = null,
            modifier = Modifier.padding(top = 1.dp).size(if (compact) 14.dp else 16.dp), tint = ink
        )
        Text(note, color = ink, fontSize = if (compact) 12.sp else 13.sp)
    }
}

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
                // The picker button appears only when both a pick callback and a candidate network
                // exist. Otherwise the lambda draws nothing.
                SignOutlinedButton(
                    title = NearbyText.pickNetwork,
                    icon = Icons.Filled.NetworkWifi,
                    onClick = pick,
                    compact = compact,
                )
            }
        }
    }

    // The idle branches follow the band's priority: setup, router already on the candidate,
    // candidate, hidden name, then Windows or the QR scan as the fallback.
    when (val phase = state.phase) {
        RouterSyncModel.Phase.Idle ->
            if (state.needsSetup) {
                // Setup outranks everything else, so no hand-off or scan action appears until
                // onSetup has been handled.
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
                // "Hand it over again" is gated only by canHandOff, while the main hand-off button
                // below also needs the caller's handOffEnabled.
                SecondaryLink(
                    title = L("Passa di nuovo", "Hand it over again"),
                    icon = Icons.Filled.Refresh,
                    onClick = onHandOff,
                    enabled = state.canHandOff,
                )
                pickNetwork()
            } else if (state.candidateSSID != null) {
                // The accessory is drawn right above the main hand-off button. By default that is
                // the coral orb.
                accessory()
                SignButton(
                    title = L("Passa al router", "Hand to router"),
                    icon = Icons.AutoMirrored.Filled.ArrowForward,
                    onClick = onHandOff,
                    enabled = state.canHandOff && handOffEnabled,
                    compact = compact,
                )
                pickNetwork()
            } else if (state.hidesNetworkName) {
                // Every need sends the same OPEN_LOCATION_SETTINGS recovery. Only IN_SETTINGS
                // changes the icon, to a settings gear.
                val shouldOpenSettings = need == LocationNeed.IN_SETTINGS
                SignButton(
                    title = locationButton(need),
                    icon = if (shouldOpenSettings) Icons.Filled.Settings else Icons.Filled.LocationOn,
                    onClick = remember(onRecovery) { {
                        onRecovery(RouterSyncError.Recovery.OPEN_LOCATION_SETTINGS)
                    } },
                    compact = compact,
                )
                // The QR alternative is offered off Windows only, which matches the Windows info
                // text that leaves QR out.
                if (platform != DevicePlatform.WINDOWS) {
                    SecondaryLink(
                        title = L("Oppure inquadra il QR della rete", "Or scan the network's QR code"),
                        icon = Icons.Filled.QrCodeScanner,
                        onClick = onScan,
                    )
                }
                pickNetwork()
            } else if (platform == DevicePlatform.WINDOWS) {
                // Windows has no scan button here. The text only asks the user to join a network,
                // worded by whether the PC is already on the router's Wi-Fi.
                Text(
                    if (state.isOnRouterWiFi) L("Collegati alla rete da passargli", "Join the network to hand over")
                    else L("Collega questo PC alla rete da passare", "Connect this PC to the network to hand over"),
                    color = Brand.onSign.copy(alpha = 0.82f),
                    fontSize = 14.sp,
                )
                pickNetwork()
            } else {
                // The scan button is disabled while isWorking is set. The image link below offers
                // the same QR path from a saved picture.
                SignButton(
                    L("Inquadra il QR del Wi-Fi", "Scan the Wi-Fi QR code"),
                    Icons.Filled.QrCodeScanner,
                    onClick = onScan,
                    enabled = !state.isWorking,
                    compact = compact,
                )
                FromImageLink(onScanImage)
                pickNetwork()
            }
        is RouterSyncModel.Phase.Working ->
            Unit // Nothing to offer while working.
        is RouterSyncModel.Phase.Failed -> {
            // The failure layout runs top to bottom: the message, an optional copy-details link,
            // the password accessory, the single recovery button, then the option to pick another
            // network.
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
            // The accessory sits directly above the recovery button. inlinePassword is true only
            // on ANDROID, so ENTER_PASSWORD reads "Try again" there and "Enter the password…"
            // elsewhere. NONE yields no button.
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
            // The button calls onDismiss first and then onPickNetwork, in that order, so the
            // failure is dismissed before the picker opens.
            if (onPickNetwork != null) {
                SignOutlinedButton(
                    title = NearbyText.another,
                    icon = Icons.Filled.Wifi,
                    onClick = remember(onDismiss, onPickNetwork) { { onDismiss(); onPickNetwork() } },
                    compact = compact,
                )
            }
        }
        is RouterSyncModel.Phase.Succeeded -> {
            // Done calls the same onDismiss as the failure card's close button.
            SignButton(L("Fatto", "Done"), Icons.Filled.Check, onDismiss, compact = compact)
            // Offer joining the router's Wi-Fi only when not already on it.
            if (onJoinRouterWiFi != null && !state.isOnRouterWiFi) {
                // The join offer needs both a caller-supplied callback and the device not already
                // being on the router's Wi-Fi.
                SecondaryLink(
                    title = L("Collega il telefono al Wi-Fi del router", "Join the router's Wi-Fi on this phone"),
                    icon = Icons.Filled.Wifi,
                    onClick = onJoinRouterWiFi,
                )
            }
            // The network sign-in page link is always offered after success, whatever the
            // platform.
            SecondaryLink(L("Pagina di accesso della rete", "Network sign-in page"),
                Icons.Filled.Explore, onLoginPage)
        }
    }
}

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
    // The icon block below has its own colours, so the ink chosen here applies only to the title,
    // the subtitle and the arrow.
    val ink = if (current.tone == SignText.Tone.PATH) Brand.nightDeep else Brand.onSign
    // The Box lets the dismiss button overlay the top-end corner of the row instead of taking
    // space inside it.
    Box {
        // IntrinsicSize.Min gives the row the height of its tallest child, so the icon block's
        // fillMaxHeight matches the text column. Merged semantics with a polite live region
        // announce the title and subtitle as one unit.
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
                // The icon itself has no description, because the merged title and subtitle
                // already carry the meaning.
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
                            // 48dp (36dp when compact) leaves room for the IconButton overlaid at
                            // the top end, so a long title does not run under it.
                            if (compact) 36.dp else 48.dp
                        } else {
                            if (compact) 12.dp else 16.dp
                        },
                        bottom = if (compact) 10.dp else 14.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // StepBased auto-size tries 1sp steps between the bounds and uses the largest size
                // that fits in two lines, for example from 34sp down to 20sp when not compact. If
                // the title still overflows at the minimum, it ends in an ellipsis.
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
                current.subtitle?.let { subtitle ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // pointsAtRouter belongs to this slot's sign, while isIdleWithCandidate is
                        // the live state. An outgoing candidate sign therefore drops its arrow as
                        // soon as the state leaves idle.
                        if (current.pointsAtRouter && isIdleWithCandidate) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowForward,
                                contentDescription = null,
                                modifier = Modifier.size(if (compact) 15.dp else 18.dp),
                                tint = ink,
                            )
                        }
                        // Slightly translucent ink keeps the subtitle a step below the title, and
                        // long text stops at two lines.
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
        // failed is the latest value rather than per slot, so during a transition the outgoing and
        // incoming signs both show or hide the button together.
        if (failed) {
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd),
                content = closeIcon,
            )
        }
    }
}

/**
 * A shared close-button content with a spoken label. Its tint uses onSign ink, which suits the
 * night band that a failure uses.
 */
internal val closeIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, contentDescription = L("Chiudi", "Close"), tint = Brand.onSign) }

/** Link-style secondary button: ghosted label + icon, no pill. */
@Composable
private fun SecondaryLink(title: String, icon: ImageVector, onClick: () -> Unit, enabled: Boolean = true) {
    // The 44dp minimum keeps the touch target usable. The clip comes before clickable so the
    // ripple is rounded, and Role.Button lets accessibility services announce it as a button. A
    // disabled link drops to 45% opacity and ignores taps.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description. clickable merges the row's semantics, so the link is
        // announced by its title text.
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = Brand.onSign.copy(alpha = 0.85f))
        Text(title, color = Brand.onSign.copy(alpha = 0.85f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The link under the QR scan that reads the network's QR code from a saved image instead. */
@Composable
private fun FromImageLink(onClick: () -> Unit) =
    SecondaryLink(L("Oppure scegli un'immagine con il QR", "Or pick an image of the QR code"), Icons.Filled.Image, onClick)

/** The card's action label per recovery, or null when there is none. [inlinePassword] when the
 *  password field is already visible: reuse "Riprova" rather than asking to enter the password. */
private fun recoveryLabel(recovery: RouterSyncError.Recovery, inlinePassword: Boolean): String? = when (recovery) {
    // This when has no else and covers all seven recoveries. Only NONE returns null, and callers
    // use that to draw no button.
    RouterSyncError.Recovery.RETRY -> L("Riprova", "Try again")
    RouterSyncError.Recovery.ENTER_PASSWORD ->
        if (inlinePassword) L("Riprova", "Try again") else L("Inserisci la password…", "Enter the password…")
    RouterSyncError.Recovery.OPEN_SETTINGS -> L("Apri le impostazioni", "Open settings")
    RouterSyncError.Recovery.OPEN_LOCATION_SETTINGS -> L("Consenti la posizione", "Allow location")
    RouterSyncError.Recovery.OPEN_SYSTEM_SETTINGS -> L("Apri le impostazioni di sistema", "Open system settings")
    RouterSyncError.Recovery.OPEN_ROUTER_PANEL -> L("Apri il pannello del router", "Open the router's panel")
    RouterSyncError.Recovery.NONE -> null
}

/** Semantic glyph per recovery. */
private fun recoveryIcon(recovery: RouterSyncError.Recovery): ImageVector = when (recovery) {
    // Gives one icon per recovery, and every caller pairs it with the label from recoveryLabel for
    // the same value.
    RouterSyncError.Recovery.RETRY -> Icons.Filled.Refresh
    RouterSyncError.Recovery.ENTER_PASSWORD -> Icons.Filled.Key
    RouterSyncError.Recovery.OPEN_SETTINGS -> Icons.Filled.Tune
    RouterSyncError.Recovery.OPEN_LOCATION_SETTINGS -> Icons.Filled.LocationOn
    RouterSyncError.Recovery.OPEN_SYSTEM_SETTINGS -> Icons.Filled.Settings
    RouterSyncError.Recovery.OPEN_ROUTER_PANEL -> Icons.Filled.OpenInBrowser
    RouterSyncError.Recovery.NONE -> Icons.AutoMirrored.Filled.ArrowForward
}

/** Announces band changes politely to accessibility services. */
private fun SemanticsPropertyReceiver.bandLiveRegion() {
    // A polite region waits for current speech to finish before announcing the new band content,
    // rather than interrupting it.
    liveRegion = LiveRegionMode.Polite
}

/** Band content swap: new content slides up from half its height and fades in,
 *  old content slides up out by half its height and fades out faster. */
private fun AnimatedContentTransitionScope<*>.bandTransition(): ContentTransform =
    (slideInVertically(tween(320)) { it / 2 } + fadeIn(tween(320))) togetherWith
        (slideOutVertically(tween(320)) { -it / 2 } + fadeOut(tween(200)))

/** Announces a handoff stage by its position among all stages and its progress title. */
private fun SemanticsPropertyReceiver.describeStage(stage: HandoffStage) {
    // For a stage with ordinal 2, this reads "Step 3 of 4:" followed by that stage's progress
    // title.
    contentDescription = L(
        "Passo ${stage.ordinal + 1} di ${HandoffStage.entries.size}: ${stage.progressTitle}",
        "Step ${stage.ordinal + 1} of ${HandoffStage.entries.size}: ${stage.progressTitle}",
    )
}

/**
 * An empty composable lambda whose type matches NetworkCard's accessory parameter, so passing it
 * leaves the accessory slot blank.
 */
internal val emptyContent: @Composable () -> Unit = {}
