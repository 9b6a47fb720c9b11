package com.evdevik.routersync.core

/** Accesso al Wi-Fi del dispositivo, in tutto quello che serve a RouterSync:
 *  leggere la rete attuale, recuperare la password salvata e unirsi a una rete. */
interface WiFiPlatform {
    /** Rete Wi-Fi alla quale il dispositivo è attualmente connesso; null se off Wi-Fi */
    suspend fun currentNetwork(): CurrentNetwork?

    /** Una password salvata per questo SSID, se siamo in grado di recuperarla. */
    suspend fun knownPassword(ssid: String): String?

    /** Si unisce alla rete Wi-Fi con questo SSID e questa password. */
    suspend fun join(ssid: String, password: String?)

    /** L'indirizzo hardware (MAC) della nostra radio Wi-Fi, se il sistema lo lascia leggere. */
    suspend fun currentMACAddress(): String? = null

    /** Controlla se c'è accesso a Internet. */
    suspend fun checkInternet(): InternetCheck = InternetProbe.check()

    /** Dove siamo rispetto alla rete [ssid]: sopra, su un'altra rete o fuori dal Wi-Fi;
     *  UNKNOWN se la rete attuale non si riesce a leggere. */
    suspend fun presence(ssid: String): WiFiPresence = try {
        // The network is read once, so both comparisons see the same value.
        val now = currentNetwork()
        when {
            now == null -> WiFiPresence.OFF_WIFI
            // Exact, case-sensitive SSID match; the same name with different letter case counts as
            // ELSEWHERE.
            now.ssid == ssid -> WiFiPresence.ON
            else -> WiFiPresence.ELSEWHERE
        }
    } catch (e: RouterSyncError) {
        // Only RouterSyncError becomes UNKNOWN; any other exception, including coroutine
        // cancellation, still reaches the caller.
        WiFiPresence.UNKNOWN
    }

    /** Il gateway della rete attuale, come ipotesi dell'indirizzo del router. */
    suspend fun routerAddressGuess(): String? = LocalNetwork.gatewayGuess()

    /** Se stiamo tenendo il Wi-Fi del router; di base no. */
    val holdsRouterWiFi: Boolean get() = false

    /** La banda del Wi-Fi del router che stiamo tenendo, se nota; di base null. */
    val heldRouterBand: String? get() = null

    /** Se il Wi-Fi del router è tenuto solo per l'app; di base uguale a [holdsRouterWiFi]. */
    val holdsRouterWiFiOnlyForApp: Boolean get() = holdsRouterWiFi
}
