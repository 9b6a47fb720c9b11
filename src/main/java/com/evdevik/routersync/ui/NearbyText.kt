/*
 * Supplies the strings of the nearby-network picker, each built by L from an Italian and an
 * English text. Most are getters, so L runs again on every read instead of once. header, footer
 * and chosenFooter take the values that change the wording. problem turns a scan failure into
 * advice, with NotOnRouterNetwork handled apart. For that case it uses the router's host, whether
 * the device is on the router's Wi-Fi, and the platform.
 */
package com.evdevik.routersync.ui

import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel

/** The picker's strings, per language. */
internal object NearbyText {
    val title get() = L("Reti vicine", "Networks nearby")
    val loading get() = L(
        "Il router cerca le reti intorno\u2026",
        "The router is scanning for networks\u2026",
    )
    val joining get() = L(
        "Mi collego al Wi-Fi del router\u2026",
        "Joining the router's Wi-Fi\u2026",
    )
    val empty get() = L("Il router non vede altre reti.", "The router doesn't see any other network.")

    val network get() = L("Rete", "Network")
    val passwordLabel get() = L("Password del Wi-Fi", "Wi-Fi password")
    val send get() = L("Passa al router", "Hand to router")
    val another get() = L("Scegli un'altra rete", "Pick another network")
    val pickNetwork get() = L("Scegli tra le reti vicine", "Pick a network nearby")
    val retry get() = L("Riprova", "Try again")
    val rescan get() = L("Cerca di nuovo", "Scan again")
    val close get() = L("Chiudi", "Close")
    val secured get() = L("protetta", "secured")
    val settings get() = L("Impostazioni", "Settings")
    val typeIn get() = L("Un'altra rete\u2026", "Another network\u2026")
    val typeInLine get() = L(
        "Per una rete nascosta o che il router non vede ancora.",
        "For a hidden network, or one the router can't see yet.",
    )

    val networkName get() = L("Nome della rete", "Network name")
    fun header(routerName: String) = L(
        "Reti viste da $routerName",
        "Networks $routerName sees",
    )
    /**
     * This when is an expression with no else branch, so a new DevicePlatform value stops
     * compilation here until it gets its own text.
     */
    fun footer(platform: DevicePlatform) = when (platform) {
        DevicePlatform.ANDROID -> L(
            "Scegli una rete e scrivi la sua password: il telefono non deve collegarsi prima.",
            "Pick a network and type its password: the phone doesn't need to join it first.",
        )
        DevicePlatform.WINDOWS -> L(
            "Scegli una rete e scrivi la sua password: il PC non deve collegarsi prima.",
            "Pick a network and type its password: the PC doesn't need to join it first.",
        )
    }
    /**
     * The order matters: an open network reports no password, even when passwordsOnDrive is set.
     */
    fun chosenFooter(secured: Boolean, passwordsOnDrive: Boolean = false): String =
        when {
            !secured -> L("Rete aperta: niente password.", "Open network: no password.")
            // Reached only for a secured network. Because of the false default, callers that don't
            // pass the Drive choice get the local-only line.
            passwordsOnDrive -> L(
                "La password va al router sulla rete locale e, come hai scelto, su Google Drive.",
                "The password goes to the router on the local network and, as you chose, to Google Drive.",
            )
            else -> L(
                "La password va solo al router, sulla rete locale.",
                "The password goes only to the router, on the local network.",
            )
        }

    /**
     * What went wrong with the scan. When the device isn't on the router's network, the advice
     * depends on whether it is on the router's Wi-Fi and on the platform.
     */
    fun problem(error: Throwable?, state: RouterSyncModel.State, platform: DevicePlatform): String {
        // Any other error shows its own message. A throwable with no message, or a null error,
        // falls back to the router-didn't-respond text.
        if (error != RouterSyncError.NotOnRouterNetwork) return error?.message ?: L(
            "Il router non ha risposto.",
            "The router didn't respond.",
        )
        val settings = state.settings
        // A host of "  " trims to empty and is replaced by the kind's defaultHost, and a host that
        // is set is shown trimmed.
        val host = settings.host.trim().ifEmpty { settings.kind.defaultHost }
        // Every platform other than ANDROID gets the PC wording.
        val android = platform == DevicePlatform.ANDROID
        // Being on the router's Wi-Fi while the router is unreachable points to a VPN or a wrong
        // address. Off that Wi-Fi, the advice is just to join it.
        return if (state.isOnRouterWiFi) {
            if (android) L(
                "Sei sul Wi-Fi del router, ma non risponde su $host. Se sul telefono c'è una VPN accesa, " +
                    "spegnila; altrimenti controlla l'indirizzo del router nelle impostazioni.",
                "You're on the router's Wi-Fi, but it isn't responding at $host. If this phone has a VPN " +
                    "on, turn it off; otherwise check the router's address in RouterSync's settings.",
            ) else L(
                "Sei sul Wi-Fi del router, ma non risponde su $host. Se sul PC c'è una VPN accesa, " +
                    "spegnila; altrimenti controlla l'indirizzo del router nelle impostazioni.",
                "You're on the router's Wi-Fi, but it isn't responding at $host. If this PC has a VPN " +
                    "on, turn it off; otherwise check the router's address in RouterSync's settings.",
            )
        } else {
            // Here the device is not on the router's Wi-Fi, so no host is named and only the
            // device noun changes between platforms.
            if (android) L(
                "Il router non risponde. Collega il telefono al Wi-Fi del router e riprova.",
                "The router isn't responding. Connect the phone to the router's Wi-Fi and try again.",
            ) else L(
                "Il router non risponde. Collega il PC al Wi-Fi del router e riprova.",
                "The router isn't responding. Connect the PC to the router's Wi-Fi and try again.",
            )
        }
    }
}
