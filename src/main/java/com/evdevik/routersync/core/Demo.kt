/*
 * Builds a demo RouterSyncModel whose settings live in MemoryKeyValueStore and MemorySecretStore,
 * seeded with saved networks and a last-router snapshot, with one demo router behind both the
 * platform and every client.
 */
package com.evdevik.routersync.core

/** Seed data for the demo mode. */
object Demo {
    /**
     * The first entry also becomes the SSID of the last-router snapshot.
     */
    val initialSaved = listOf("Agriturismo Le Vigne", "Casa", "Coworking Talent Garden")

    /** Whether [url] is the login page of the demo captive portal. */
    fun isPortal(url: String): Boolean = url == "http://wifi.hotelroma.example/login"

    fun makeModel(portal: DemoPortal, isPro: Boolean, pause: suspend (Long) -> Unit): RouterSyncModel {
        val store = SettingsStore(MemoryKeyValueStore(), MemorySecretStore())
        store.save(RouterSettings(host = "demo", name = "GL-Beryl-AX", adminPassword = "demo", wifiSSID = "GL-Beryl-AX"))
        store.knownSSIDs = initialSaved
        store.recentSSIDs = initialSaved
        // Dated two days back: 2 × 86,400,000 ms before now.
        store.lastRouter = RouterSnapshot(
            initialSaved[0],
            true,
            System.currentTimeMillis() - (2L * 86_400_000L),
        )
        store.save(RouterSettings(wifiSSID = "Casa", host = "demo", name = "GL-Flint2"))
        store.isPro = isPro

        // This single instance goes to DemoPlatform and, as the session, to each GLiNetClient that
        // makeClient builds.
        val router = DemoRouter(portal, pause)
        return RouterSyncModel(
            platform = DemoPlatform(router, portal, pause),
            store = store,
            makeClient = { settings ->
                GLiNetClient(settings.host, adminPassword = settings.adminPassword, session = router)
            },
        )
    }
}
