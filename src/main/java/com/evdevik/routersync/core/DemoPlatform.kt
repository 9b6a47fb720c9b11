package com.evdevik.routersync.core

/**
 * Scripted [WiFiPlatform] for the hotel demo. It starts on the guest Wi-Fi and
 * follows the [DemoPortal] scenario:
 *
 *  - [DemoPortal.required]: while set, the internet check reports a sign-in
 *    portal instead of a working connection.
 *
 * Joining a network switches to it and makes the [DemoRouter] reachable.
 */
internal class DemoPlatform(
    private val router: DemoRouter,
    private val portal: DemoPortal,
    private val pause: suspend (Long) -> Unit,
) : WiFiPlatform {

    /**
     * Volatile because join replaces it from one coroutine while others read it; it is never set
     * to null here.
     */
    @Volatile
    private var network: CurrentNetwork? = CurrentNetwork(
        ssid = "Hotel Roma",
        security = CurrentNetwork.Security.SECURED,
        band = "5 GHz",
        signalDbm = -61,
    )

    override suspend fun currentNetwork(): CurrentNetwork? = network

    // Only the hotel guest network has a known password.
    override suspend fun knownPassword(ssid: String): String? =
        if (ssid == "Hotel Roma") "benvenuti" else null

    override suspend fun checkInternet(): InternetCheck {
        pause(300)
        // Read on every call, so toggling the portal takes effect on the next check.
        return if (portal.required) InternetCheck.LoginRequired("http://wifi.hotelroma.example/login")
        else InternetCheck.Online
    }

    override suspend fun join(ssid: String, password: String?) {
        pause(1_200) // simulated handshake delay
        network = CurrentNetwork(
            ssid = ssid,
            security = CurrentNetwork.Security.SECURED,
            band = "5 GHz",
            signalDbm = -48,
        )
        // Runs only after the new network is stored; the password is never checked.
        router.setReachable()
    }

    override suspend fun routerAddressGuess(): String? = null
}
