/*
 * Defines every failure the app reports as a sealed exception hierarchy. Each case carries a
 * message built through L from an Italian and an English text, a Recovery naming the way out to
 * offer, and sometimes technical detail. asRouterSyncError folds any other throwable into this
 * hierarchy: existing cases stay as they are, cancellation becomes Cancelled and everything else
 * becomes BadResponse. refusesSignIn singles out the three sign-in refusals, and failureTitle uses
 * it to choose the headline.
 */
package com.evdevik.routersync.core

import java.util.concurrent.CancellationException

/**
 * True only for WrongRouterPassword, RouterLocked and AsusCaptcha. Every other case, including
 * each data class, gives false.
 */
val RouterSyncError.refusesSignIn: Boolean
    get() = this == RouterSyncError.WrongRouterPassword ||
        this == RouterSyncError.RouterLocked ||
        this == RouterSyncError.AsusCaptcha

/**
 * Maps any throwable to a [RouterSyncError]. Cancellation becomes [RouterSyncError.Cancelled];
 * anything else becomes a [RouterSyncError.BadResponse] with the message or the class name.
 */
fun Throwable.asRouterSyncError(): RouterSyncError = when (this) {
    is RouterSyncError -> this
    is CancellationException -> RouterSyncError.Cancelled
    else -> RouterSyncError.BadResponse(message ?: javaClass.simpleName)
}

/** Everything that can go wrong, each with its text for people and the way out it offers. */
sealed class RouterSyncError(
    override val message: String,
    /** What a person does about it. */
    val recovery: Recovery = Recovery.RETRY,
    /** What the router or the system said, where it said more than [message]. */
    val technicalDetail: String? = null,
) : Exception(message) {

    /**
     * RETRY is the default for cases that pass no Recovery. NONE is used by AlreadyOnRouter,
     * Cancelled and VpnUnavailable, where no action is offered.
     */
    enum class Recovery { RETRY, ENTER_PASSWORD, OPEN_SETTINGS, OPEN_LOCATION_SETTINGS, OPEN_SYSTEM_SETTINGS, OPEN_ROUTER_PANEL, NONE }

    /** The headline for a failed hand-off. */
    open val failureTitle: String
        get() = if (refusesSignIn) L("Accesso al router rifiutato", "Router sign-in refused")
        else L("Passaggio non riuscito", "Handoff didn't work")

    data object NotOnWiFi : RouterSyncError(
        L("Questo dispositivo non è su una rete Wi-Fi.", "This device isn't on a Wi-Fi network."),
    )

    /**
     * The SSID appears in both texts. With NONE no action is offered, which leaves the person to
     * switch networks as the message asks.
     */
    data class AlreadyOnRouter(val ssid: String) : RouterSyncError(
        L("Sei già sul Wi-Fi del router («$ssid»): collegati prima alla rete da passargli.",
            "You're already on the router's Wi-Fi (“$ssid”): join the network to hand over first."),
        Recovery.NONE,
    )

    data object RouterWiFiNotConfigured : RouterSyncError(
        L("Manca il nome del Wi-Fi del router nelle impostazioni.", "The router's Wi-Fi name is missing from the settings."),
        Recovery.OPEN_SETTINGS,
    )

    data class RouterUnreachable(val host: String) : RouterSyncError(
        L("Il router non risponde su $host.", "The router isn't responding at $host."),
    )

    data object RouterNotConfigured : RouterSyncError(
        L("Il router non è ancora configurato.", "The router isn't set up yet."),
        Recovery.OPEN_SETTINGS,
    )

    data class PasswordNeeded(val ssid: String) : RouterSyncError(
        L("Serve la password di «$ssid».", "The password for “$ssid” is needed."),
        Recovery.ENTER_PASSWORD,
    )

    data class ConnectFailed(val ssid: String) : RouterSyncError(
        L("Il router non è riuscito a collegarsi a «$ssid». La password potrebbe essere sbagliata.",
            "The router couldn't connect to “$ssid”. The password may be wrong."),
        Recovery.ENTER_PASSWORD,
    )

    /**
     * Unlike ConnectFailed, a timeout keeps the RETRY default rather than asking for the password
     * again.
     */
    data class ConnectTimedOut(val ssid: String) : RouterSyncError(
        L("Il router non si è collegato a «$ssid» in tempo.", "The router didn't connect to “$ssid” in time."),
    )

    data class LeftRouterWiFi(val ssid: String) : RouterSyncError(
        L("Questo dispositivo ha lasciato il Wi-Fi del router («$ssid»): ricollegati e riprova.",
            "This device left the router's Wi-Fi (“$ssid”): rejoin it and try again."),
    )

    /**
     * Points to OPEN_SYSTEM_SETTINGS, where the person joins the network by hand, rather than to
     * the app's own settings, which JoinFailed points to.
     */
    data class JoinRouterManually(val ssid: String) : RouterSyncError(
        L("Collegati a mano al Wi-Fi del router «$ssid», poi riprova.",
            "Join the router's Wi-Fi “$ssid” yourself, then try again."),
        Recovery.OPEN_SYSTEM_SETTINGS,
    )

    data class JoinDeclined(val ssid: String) : RouterSyncError(
        L("Il collegamento al Wi-Fi del router «$ssid» è stato rifiutato.", "Joining the router's Wi-Fi “$ssid” was declined."),
    )

    /**
     * Besides BadResponse, this is the only case that fills technicalDetail, taken here from the
     * optional detail. A null detail leaves technicalDetail null.
     */
    data class JoinFailed(val ssid: String, val detail: String? = null) : RouterSyncError(
        L("Non riesco a collegarmi al Wi-Fi del router «$ssid». Controlla la password nelle impostazioni.",
            "Can't join the router's Wi-Fi “$ssid”. Check its password in the settings."),
        Recovery.OPEN_SETTINGS,
        detail,
    )

    data class RouterWiFiNotFound(val ssid: String) : RouterSyncError(
        L("Il Wi-Fi del router «$ssid» non si vede da qui. Il router è acceso e vicino?",
            "The router's Wi-Fi “$ssid” isn't in range. Is the router on and nearby?"),
    )

    data object NotOnRouterNetwork : RouterSyncError(
        L("Questo dispositivo non è sulla rete del router.", "This device isn't on the router's network."),
    )

    /**
     * This case and the next two make refusesSignIn true, so their failureTitle is the
     * sign-in-refused headline.
     */
    data object WrongRouterPassword : RouterSyncError(
        L("Il router ha rifiutato la password di amministrazione.", "The router refused the admin password."),
        Recovery.OPEN_SETTINGS,
    )

    /**
     * Keeps the RETRY default, although the message asks the person to wait first.
     */
    data object RouterLocked : RouterSyncError(
        L("Il router ha bloccato l'accesso dopo troppi tentativi: aspetta qualche minuto.",
            "The router locked sign-in after too many tries: wait a few minutes."),
    )

    data object AsusCaptcha : RouterSyncError(
        L("Il router chiede un codice di verifica: accedi una volta dal suo pannello, poi riprova.",
            "The router asks for a verification code: sign in once from its panel, then try again."),
        Recovery.OPEN_ROUTER_PANEL,
    )

    /**
     * Overrides failureTitle with its own headline. refusesSignIn is false here, so without this
     * override it would get the generic headline.
     */
    data object Cancelled : RouterSyncError(L("Annullato.", "Cancelled."), Recovery.NONE) {
        override val failureTitle: String get() = L("Passaggio annullato", "Handoff cancelled")
    }

    /**
     * asRouterSyncError produces this case for unknown throwables. For example, a
     * NullPointerException with no message yields the detail "NullPointerException", while the
     * shown message stays generic.
     */
    data class BadResponse(val detail: String) : RouterSyncError(
        L("Il router ha dato una risposta inattesa.", "The router gave an unexpected answer."),
        technicalDetail = detail,
    )

    data object VpnUnavailable : RouterSyncError(
        L("La VPN di questo router non si può comandare da RouterSync.", "This router's VPN can't be switched from RouterSync."),
        Recovery.NONE,
    )

    /**
     * Keeps RETRY, whereas VpnUnavailable offers no action.
     */
    data object VpnOutOfReach : RouterSyncError(
        L("Il router non si raggiunge: la VPN si comanda dal suo Wi-Fi.", "The router can't be reached: switch the VPN from its Wi-Fi."),
    )

    data object LocationDenied : RouterSyncError(
        L("Senza il permesso di posizione il sistema non dice il nome del Wi-Fi.", "Without location access, the system hides the Wi-Fi name."),
        Recovery.OPEN_LOCATION_SETTINGS,
    )

    /**
     * Shares OPEN_LOCATION_SETTINGS with LocationDenied; the two cases differ only in their text.
     */
    data object PreciseLocationOff : RouterSyncError(
        L("Senza la posizione precisa il sistema non dice il nome del Wi-Fi.", "Without precise location, the system hides the Wi-Fi name."),
        Recovery.OPEN_LOCATION_SETTINGS,
    )
}
