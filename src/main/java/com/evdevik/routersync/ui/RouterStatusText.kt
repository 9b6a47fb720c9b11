/*
 * Turns the sync model's State into what the person sees: a full sentence from line, a brief label
 * from short and a Brand colour for the status dot from dotColor. line looks mainly at the router
 * state, while short and dotColor first check the working phase and the backup, hotel-login and
 * sign-in flags, so these flags take precedence over the router's own status. relativeTime formats
 * how long ago the last router record was taken, and progressTitle names each handoff stage.
 */
package com.evdevik.routersync.ui

import androidx.compose.ui.graphics.Color
import com.evdevik.routersync.core.HandoffStage
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RepeaterStatus
import com.evdevik.routersync.core.RouterSyncModel.Phase
import com.evdevik.routersync.core.RouterSyncModel.RouterState
import com.evdevik.routersync.core.RouterSyncModel.State

/**
 * Reads the router's `RouterState` as words.
 *
 * The only technical detail shown is the IP.
 */
object RouterStatusText {

    /**
     * Only the Status branch reads the backup flag; the working phase, hotel login and sign-in
     * refusal leave this sentence unchanged, unlike in short and dotColor.
     */
    @JvmStatic
    fun line(state: State): String = when (val router = state.router) {
        RouterState.NotConfigured ->
            L("Router da configurare.", "Router not set up.")
        RouterState.Checking, RouterState.Unknown ->
            L("Controllo il router…", "Checking the router…")
        RouterState.Unreachable -> {
            val base = L(
                "Il router si raggiunge dal suo Wi-Fi: RouterSync ti ci porta durante il passaggio.",
                "The router is reached from its own Wi-Fi: RouterSync takes you there during the handoff."
            )
            val last = state.lastRouter
            // The hint is added only when a previous record exists, carries an SSID and was
            // online; otherwise the base sentence stands alone.
            if (last != null && last.ssid != null && last.online) {
                // The age runs from last.date to the current clock; a record taken 90 minutes
                // earlier reads as the one-hour wording.
                val ago = relativeTime(last.date, System.currentTimeMillis())
                base + L(
                    " L'ultima volta era online su «${last.ssid}», $ago.",
                    " Last time it was online on \u201c${last.ssid}\u201d, $ago."
                )
            } else {
                base
            }
        }
        is RouterState.Error -> router.message
        is RouterState.Status -> {
            val s = router.status
            // Order matters: both backup cases come first, so a connected router on backup is
            // described as using the phone, not as online on its SSID.
            when {
                // On the hotel network, but the internet comes from the phone.
                state.isOnBackup && s.isConnected && s.ssid != null ->
                    L(
                        "Il router è collegato a «${s.ssid}», ma internet arriva dal telefono via USB.",
                        "The router is on \u201c${s.ssid}\u201d, but the internet comes from the phone over USB."
                    )

                // Online on the phone's data.
                state.isOnBackup ->
                    L("Il router va online con i dati del telefono.",
                        "The router is online on the phone's data.")

                s.isConnected && s.ssid != null -> {
                    val ip = s.ipAddress
                    // A missing IP drops the whole suffix, so no empty or null address is shown.
                    val ipPart = if (ip != null) " · IP $ip" else ""
                    L(
                        "Router online su «${s.ssid}»$ipPart.",
                        "Router online on \u201c${s.ssid}\u201d$ipPart."
                    )
                }
                else ->
                    s.summary + "."
            }
        }
    }

    /** The colour of the status dot. */
    @JvmStatic
    fun dotColor(state: State): Color = when {
        // A working phase shows blue even on backup or when a hotel login is needed; only after
        // that do those flags give orange, before the router state is read.
        state.phase is Phase.Working -> Brand.blue
        state.needsHotelLogin || state.isOnBackup -> Brand.orange
        else -> when (val router = state.router) {
            is RouterState.Status ->
                if (router.status.isConnected) Brand.green
                else if (router.status.state == RepeaterStatus.State.Connecting) Brand.blue
                else Brand.orange
            is RouterState.Error -> Brand.orange
            else -> Brand.gray
        }
    }

    /** A short version of the state. */
    @JvmStatic
    fun short(state: State): String = when {
        // Same precedence as dotColor, with a refused router sign-in placed ahead of the hotel
        // login.
        state.phase is Phase.Working -> L("Passaggio in corso", "Handoff in progress")
        state.routerSignInBlocked ->
            L("Accesso al router rifiutato", "Router sign-in refused")
        state.needsHotelLogin ->
            L("Serve l'accesso", "Sign-in needed")
        state.isOnBackup -> L("Online con il telefono", "Online on the phone")
        else -> when (val router = state.router) {
            is RouterState.Status -> when {
                // A connected router with no SSID falls through to the Connecting check and then
                // to "Not connected".
                router.status.isConnected && router.status.ssid != null ->
                    L("Online su ${router.status.ssid}", "Online on ${router.status.ssid}")
                router.status.state == RepeaterStatus.State.Connecting ->
                    L("Si collega…", "Connecting…")
                else -> L("Non collegato", "Not connected")
            }
            RouterState.Unreachable -> L("Router in attesa", "Router standing by")
            RouterState.NotConfigured -> L("Da configurare", "Not set up")
            RouterState.Checking, RouterState.Unknown -> L("Controllo…", "Checking…")
            is RouterState.Error -> L("Errore", "Error")
        }
    }
}

/**
 * A relative time, such as "20 minuti fa" / "20 minutes ago".
 */
fun relativeTime(millis: Long, now: Long): String {
    // Integer division floors to whole minutes, and a millis later than now is clamped to zero, so
    // it reads as just now.
    val minutes = ((now - millis) / 60000).coerceAtLeast(0)
    val hours = minutes / 60
    val days = hours / 24
    // Bands are tested in order on floored values: 150 minutes gives hours 2, "2 hours ago"; 1500
    // minutes gives hours 25, days 1, "yesterday"; 3000 minutes gives days 2.
    return when {
        minutes < 1 -> L("adesso", "just now")
        minutes < 60 -> if (minutes == 1L) L("1 minuto fa", "1 minute ago")
        else L("$minutes minuti fa", "$minutes minutes ago")
        hours < 24 -> if (hours == 1L) L("1 ora fa", "1 hour ago")
        else L("$hours ore fa", "$hours hours ago")
        days == 1L -> L("ieri", "yesterday")
        else -> L("$days giorni fa", "$days days ago")
    }
}

/**
 * The title of a handoff stage.
 */
val HandoffStage.progressTitle: String
    get() = when (this) {
        // The when has no else branch, so every HandoffStage value needs a title here.
        HandoffStage.NETWORK ->
            L("Leggo la rete", "Reading the network")
        HandoffStage.ROUTER_WIFI ->
            L("Wi-Fi del router", "Router's Wi-Fi")
        HandoffStage.SENDING ->
            L("Passo al router", "Handing to the router")
        HandoffStage.ONLINE ->
            L("Collegamento", "Connecting")
    }
