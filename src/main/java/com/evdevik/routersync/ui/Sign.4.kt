package com.evdevik.routersync.ui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RepeaterStatus
import com.evdevik.routersync.core.RouterSyncModel
import org.jetbrains.compose.resources.painterResource

/*
 * The product signature: the feather mark, pulsing while running and
 * badged with a check otherwise.
 */
@Composable
internal fun Sign(running: Boolean, size: Dp = 96.dp) {
    val tint = MaterialTheme.colorScheme.tertiary
    // The ring takes the screen background colour so the badge border reads as a gap around the
    // badge.
    val ring = MaterialTheme.colorScheme.background
    val feather = painterResource(Res.drawable.feather_mark)

    if (running) {
        // The transition exists only inside this branch, so the pulse stops once running turns
        // false.
        val transition = rememberInfiniteTransition(label = "rs.sign")
        // Alpha runs from 0.45 to 1 over 650 ms and back again (1.3 s per cycle), so the mark
        // never fades below 45% opacity.
        val pulse by transition.animateFloat(
            initialValue = 0.45f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(650, easing = EaseInOutSineCompat),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "rs.sign.pulse",
        )
        Box(
            modifier = Modifier.size(size),
            contentAlignment = Alignment.Center,
        ) {
            // Drawn first so the faint halo sits under the pulsing mark.
            Icon(
                painter = feather,
                contentDescription = null,
                tint = tint.copy(alpha = 0.14f),
                modifier = Modifier.size(size * 1.7f),
            )
            // The mark itself, pulsing over the faint halo.
            Icon(
                painter = feather,
                contentDescription = null,
                tint = tint.copy(alpha = pulse),
                modifier = Modifier.size(size),
            )
        }
    } else {
        Box(
            modifier = Modifier.size(size),
            contentAlignment = Alignment.BottomEnd,
        ) {
            Icon(
                painter = feather,
                contentDescription = null,
                tint = tint,
                modifier = Modifier.size(size),
            )
            // The badge is 42% of the mark: at the default 96.dp it is about 40.3.dp, and the 4.dp
            // padding leaves roughly 32.3.dp for the check.
            val badge = size * 0.42f
            // Modifier order sets the look: clip first so the background fills a circle, then a
            // border in the screen background colour so the badge stands apart from the mark, then
            // padding to shrink the glyph inside it.
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier
                    .size(badge)
                    .clip(CircleShape)
                    .background(tint)
                    .border(2.dp, ring, CircleShape)
                    .padding(4.dp),
            )
        }
    }
}

// Easing for the pulse.
private val EaseInOutSineCompat: Easing = FastOutSlowInEasing

@Composable
private fun Caption(text: String, muted: Color) {
    Text(
        text = text,
        color = muted,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
        lineHeight = 14.sp,
    )
}

private fun Modifier.softCard() = this.background(
    color = Muted.opacity(0.08f),
    shape = RoundedCornerShape(18.dp),
)

@Composable
private fun SectionLabel(text: String, muted: Color) {
    Text(
        text = text,
        color = muted,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 2.dp)
            .semantics { heading() },
    )
}

// Router line: status dot + short status text.
@Composable
private fun RouterStatus(state: RouterSyncModel.State, muted: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        StatusDot(RouterStatusText.dotColor(state))
        // Long status texts are capped at two lines and end in an ellipsis, so the dot stays
        // vertically centred on a bounded row.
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
    status.ipAddress?.let { ipAddress ->
        Text(
            "IP " + ipAddress,
            color = muted,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
    // The signal is shown as given, with dBm appended.
    status.signal?.let { signal ->
        Text(
            "$signal dBm",
            color = muted,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
    // The display name appears only when neither readout is known; if just one is known, only that
    // one is shown.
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
    // Hotel sign-in takes precedence over every phase, matching the first branch of infoText.
    showsHotelLogin(state) -> L("Accesso all'hotel", "Hotel sign-in")
    state.phase == RouterSyncModel.Phase.Idle -> when {
        state.candidateSSID != null -> L("Come funziona", "How it works")
        // This title appears only off the router's Wi-Fi, because on it infoText's isOnRouterWiFi
        // branches are tested before hidesNetworkName.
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
    // The three flags split users in two: free users get free = true, while Pro users get
    // throughRouter only on Android.
    showsHotelLogin(state) -> HotelLoginText.info(
        length = state.hotelLoginLength,
        free = !state.isPro,
        throughRouter = state.isPro && platform == DevicePlatform.ANDROID,
    )
    // Branch order matters: needsSetup wins over everything else, and each Windows case must be
    // tested before its general case, because the general texts mention Android's confirmation,
    // the entered password and QR scanning.
    state.phase == RouterSyncModel.Phase.Idle -> when {
        state.needsSetup -> L(
            "RouterSync entra nel router con la password del suo pannello e si collega al suo Wi-Fi quando serve. Le password restano cifrate su $device.",
            "RouterSync signs in to the router with its panel password and joins its Wi-Fi when needed. Passwords stay encrypted on $device.",
        )
        // The space ending each L(...) text joins it to the passwordsGo sentence, and the status
        // line follows after a blank line.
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
        state.isOnRouterWiFi -> L(
            "Inquadra il QR della rete (la card dell'hotel, per esempio): va dritta al router e $device resta dov'è. Oppure collega $device a quella rete e torna qui.",
            "Scan the network's QR code (the hotel card, for example): it goes straight to the router and $device stays put. Or join that network on $device and come back.",
        )
        state.hidesNetworkName -> if (platform == DevicePlatform.WINDOWS) L(
            "Windows dà il nome della rete Wi-Fi solo alle app con accesso alla posizione. RouterSync non registra dove ti trovi e non lo invia a nessuno. Anche senza, puoi scegliere la rete tra quelle che vede il router.",
            "Windows shares the Wi-Fi network's name only with apps that have location access. RouterSync doesn't record where you are or send it to anyone. Without it, you can still pick the network from the ones the router sees.",
        ) else L(
            "Android dà il nome della rete Wi-Fi solo alle app con accesso alla posizione precisa. RouterSync non registra dove ti trovi e non lo invia a nessuno. Anche senza, puoi inquadrare il QR della rete o sceglierla tra quelle che vede il router.",
            "Android shares the Wi-Fi network's name only with apps that have precise location access. RouterSync doesn't record where you are or send it to anyone. Without it, you can still scan the network's QR code or pick it from the ones the router sees.",
        )
        // With no other Idle case matching, only non-Windows platforms get the QR hint; Windows
        // falls through to null.
        platform != DevicePlatform.WINDOWS -> L(
            "Con il QR, $device non deve collegarsi alla rete: va dritta al router.",
            "With a QR code, $device doesn't need to join the network: it goes straight to the router.",
        )
        else -> null
    }
    state.phase is RouterSyncModel.Phase.Succeeded -> {
        // The branch condition guarantees this cast succeeds.
        val result = (state.phase as RouterSyncModel.Phase.Succeeded).result
        // Each language uses its own quote marks around the SSID: guillemets in Italian, curly
        // quotes in English.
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
         * The chosen sentence always says the passwords reach the router; Google Drive is named
         * only when passwordsOnDrive is true.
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
