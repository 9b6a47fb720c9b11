package com.evdevik.routersync.core

/**
 * How the hand-over went: the network the router joined, its status,
 * and whether the phone is now on the router's Wi-Fi.
 */
data class HandoffResult(
    val ssid: String,
    val status: RepeaterStatus,
    private val joinedRouterWiFi: Boolean,
    val usedPassword: String?,
    val upstreamBand: WiFiBand?,
) {
    /** In plain text, so the user knows what came of the operation. */
    val message: String
        get() {
            // The network name always comes first; the address and Wi-Fi notes are appended only
            // when present.
            var m = L(
                "Il router è collegato a «$ssid».",
                "The router is connected to “$ssid”.",
            )
            status.ipAddress?.let { ip ->
                m += L(" Indirizzo $ip.", " Address $ip.")
            }
            // joinedRouterWiFi is private, so callers learn of it only through this message.
            if (joinedRouterWiFi) {
                m += L(
                    " Ora sei sul Wi-Fi del router.",
                    " You're now on the router's Wi-Fi.",
                )
            }
            return m
        }
}
