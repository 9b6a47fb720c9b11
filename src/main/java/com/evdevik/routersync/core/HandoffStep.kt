/*
 * Models the hand-over's phases as nine steps, each mapped to one of four HandoffStage values and
 * to two wordings passed to L in Italian then English. Every when below is exhaustive with no else
 * branch, so a new subclass must get a case in stage, signLine and text before it compiles. Steps
 * that carry an ssid use it only in text, while signLine takes the router's name from its caller
 * instead.
 */
package com.evdevik.routersync.core

/**
 * What the hand-over is doing at a given moment — the phases, the
 * things it says, and the stage each one belongs to.
 */
sealed class HandoffStep {
    /**
     * Steps with no ssid are data objects; the others are data classes holding the network name
     * that text shows.
     */
    data object ReadingNetwork : HandoffStep()
    data class ReadingPassword(val ssid: String) : HandoffStep()
    data object ReachingRouter : HandoffStep()
    data class JoiningRouterWiFi(val ssid: String) : HandoffStep()
    data object LoggingIn : HandoffStep()
    data object Scanning : HandoffStep()
    data class Sending(val ssid: String) : HandoffStep()
    data class WaitingForRouter(val ssid: String) : HandoffStep()
    /**
     * WaitingForRouter and RouterRestarting both fall under ONLINE, but only RouterRestarting
     * tells the user to expect one to three minutes.
     */
    data class RouterRestarting(val ssid: String) : HandoffStep()

    /**
     * Groups the nine steps into four stages: two for NETWORK, two for ROUTER_WIFI, three for
     * SENDING and two for ONLINE, so LoggingIn, Scanning and Sending all report SENDING.
     */
    val stage: HandoffStage
        get() = when (this) {
            // Data objects are matched by equality, and the ssid-carrying classes by type with is.
            ReadingNetwork -> HandoffStage.NETWORK
            is ReadingPassword -> HandoffStage.NETWORK
            ReachingRouter -> HandoffStage.ROUTER_WIFI
            is JoiningRouterWiFi -> HandoffStage.ROUTER_WIFI
            LoggingIn -> HandoffStage.SENDING
            Scanning -> HandoffStage.SENDING
            is Sending -> HandoffStage.SENDING
            is WaitingForRouter -> HandoffStage.ONLINE
            is RouterRestarting -> HandoffStage.ONLINE
        }

    /** Short line, naming the router. */
    fun signLine(router: String): String = when (this) {
        // Only the router argument is interpolated and any ssid is left out, e.g.
        // Sending("Home").signLine("R1") names R1 but not Home.
        ReadingNetwork -> L("Leggo la rete…", "Reading the network…")
        is ReadingPassword -> L(
            "Recupero la password…",
            "Finding the password…",
        )
        ReachingRouter -> L("Cerco $router…", "Looking for $router…")
        is JoiningRouterWiFi -> L(
            "Mi collego al Wi-Fi del router…",
            "Joining the router's Wi-Fi…",
        )
        LoggingIn -> L("Accedo a $router…", "Signing in to $router…")
        Scanning -> L(
            "$router cerca le reti…",
            "$router is scanning…",
        )
        is Sending -> L(
            "Passo la rete a $router…",
            "Handing the network to $router…",
        )
        is WaitingForRouter -> L(
            "$router si collega…",
            "$router is connecting…",
        )
        is RouterRestarting -> L(
            "$router si riavvia: 1-3 minuti…",
            "$router is restarting: 1-3 minutes…",
        )
    }

    /** Longer description of the step, naming the network. */
    val text: String
        get() = when (this) {
            // Here the ssid is interpolated and the router stays unnamed, the reverse of signLine.
            ReadingNetwork -> L(
                "Leggo la rete a cui sei collegato…",
                "Reading the network you're on…",
            )
            is ReadingPassword -> L(
                "Recupero la password di «$ssid»…",
                "Finding the password for “$ssid”…",
            )
            ReachingRouter -> L(
                "Cerco il router…",
                "Looking for the router…",
            )
            is JoiningRouterWiFi -> L(
                "Mi collego al Wi-Fi del router «$ssid»…",
                "Joining the router's Wi-Fi “$ssid”…",
            )
            LoggingIn -> L(
                "Accedo al router…",
                "Signing in to the router…",
            )
            Scanning -> L(
                "Il router cerca le reti intorno…",
                "The router is scanning for networks…",
            )
            is Sending -> L(
                "Passo «$ssid» al router…",
                "Handing “$ssid” to the router…",
            )
            is WaitingForRouter -> L(
                "Il router si sta collegando a «$ssid»…",
                "The router is connecting to “$ssid”…",
            )
            is RouterRestarting -> L(
                "Il router si riavvia per collegarsi a «$ssid»: 1-3 minuti…",
                "The router is restarting to join “$ssid”: 1-3 minutes…",
            )
        }
}
