package com.evdevik.routersync.core

/** Problemi sulla VPN del router: i modi in cui "non possiamo controllarla" si presentano,
 *  ognuno con la sua frase breve e la sua spiegazione. */
sealed interface VPNIssue {
    /** Il router non si raggiunge da questa rete: la VPN si comanda dal Wi-Fi del router. */
    data object OutOfReach : VPNIssue

    /** Router raggiungibile, ma non ha nessuna VPN configurata: non c'è nulla da controllare. */
    data object NotConfigured : VPNIssue

    /** La VPN di questo router non si può controllare da qui. */
    data object Unsupported : VPNIssue

    /** Il router ha risposto, ma non siamo riusciti a leggerne lo stato: [detail] è ciò che
     *  aveva detto. */
    data class Unreadable(val detail: String) : VPNIssue

    /** Una sola frase breve sullo stato della VPN. */
    val text: String get() = when (this) {
        OutOfReach -> L("Si comanda dal Wi-Fi del router", "Controlled from the router's Wi-Fi")
        NotConfigured -> L("Nessuna VPN configurata sul router", "No VPN set up on the router")
        // Reuses the VpnUnavailable error message, so the issue and the error read the same; the
        // longer explanation below does likewise.
        Unsupported -> RouterSyncError.VpnUnavailable.message
        is Unreadable -> L("Stato della VPN non disponibile", "VPN status unavailable")
    }

    /** La spiegazione più lunga. */
    val info: String get() = when (this) {
        OutOfReach -> L(
            "La VPN del router si accende e si spegne dal suo Wi-Fi: da questa rete il router non si raggiunge.",
            "You turn the router's VPN on or off from the router's Wi-Fi: from this network the router can't be reached."
        )
        NotConfigured -> L(
            "Sul router non c'è ancora una VPN. Aggiungila nel pannello del router, in VPN › WireGuard o OpenVPN.",
            "There's no VPN on the router yet. Add one in the router's panel, under VPN › WireGuard or OpenVPN."
        )
        Unsupported -> RouterSyncError.VpnUnavailable.message
        is Unreadable -> L(
            "Il router ha dato una risposta che RouterSync non conosce: $detail Se succede ancora, scrivi a help@vendor.example con modello e firmware del router.",
            "The router gave an answer RouterSync doesn't know: $detail If it happens again, email help@vendor.example with the router's model and firmware."
        )
    }

    /** Come [info], ma su OpenWrt una VPN non configurata rimanda all'interfaccia WireGuard in LuCI. */
    fun info(kind: RouterKind): String =
        if (kind == RouterKind.OPENWRT && this == NotConfigured)
            /**
             * Only the OpenWrt plus NotConfigured pair gets its own text; every other kind or
             * issue falls back to the info property, so a new per-kind case belongs in this
             * condition.
             */
            L(
                "Sul router non c'è ancora un'interfaccia WireGuard. Aggiungila in LuCI, in Rete › Interfacce.",
                "There's no WireGuard interface on the router yet. Add one in LuCI, under Network › Interfaces."
            )
        else info

    companion object {
        /** La spiegazione di cosa succede accendendola. */
        fun help(kind: RouterKind): String =
            if (kind == RouterKind.OPENWRT)
                /**
                 * The OpenWrt wording also says the change lasts until the router restarts; any
                 * other kind gets the general sentence that names both WireGuard and OpenVPN.
                 */
                L(
                    "Accesa, tutti i dispositivi collegati al router navigano attraverso la VPN (WireGuard). Resta così fino al riavvio del router, poi vale la sua configurazione.",
                    "When it's on, every device on the router goes through the VPN (WireGuard). It stays that way until the router restarts, then the router's own configuration applies."
                )
            else
                L(
                    "Accesa, tutti i dispositivi collegati al router navigano attraverso la VPN (WireGuard o OpenVPN).",
                    "When it's on, every device on the router goes through the VPN (WireGuard or OpenVPN)."
                )
    }
}
