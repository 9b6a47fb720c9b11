/*
 * Exercises RouterSyncModel over the in-memory fakes. Each test sets up TestWiFi, TestRouter and
 * the settings store, calls one model operation, then checks three things: model.current, what the
 * router fake recorded, and what the store kept. The model comes from testModel with testTiming
 * and virtualSleep, so under runTest its waits run on the virtual clock and a handoff's polling
 * takes no real time. JUnit makes a new instance for each test, so the three fakes below start
 * clean every time.
 */
package com.evdevik.routersync.core

import com.evdevik.routersync.core.RouterSyncModel.Phase
import com.evdevik.routersync.core.RouterSyncModel.RouterState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest

/** One test a job of the model, each against a Wi-Fi layer and a router written for tests. */
class RouterSyncModelTest {
    private val wifi = TestWiFi()
    private val router = TestRouter()
    private val store = testStore()

    private fun json(text: String) = routerJson.parseToJsonElement(text)

    /**
     * Builds a model over this test's fakes. verifyLicense stays null unless a test passes a
     * verifier, as the licence test does.
     */
    private fun model(verifyLicense: ((String) -> ProLicense?)? = null) = testModel(wifi, router, store, verifyLicense)

    /** The device on the router's Wi-Fi, the router on the hotel's. */
    private suspend fun onTheRouter(model: RouterSyncModel) {
        // "Travel" is travelRouter's wifiSSID, so the device sits on the router's own Wi-Fi. The
        // refresh then reads the router's Connected status into model.current.
        wifi.on("Travel")
        router.status = RepeaterStatus(RepeaterStatus.State.Connected, "Hotel")
        model.refresh()
    }

    @Test
    fun `hands off the current network, asking for a password when none is known`() = runTest {
        val model = model()
        val asked = mutableListOf<String>()
        // The Wi-Fi fake holds no password for "Hotel", so the prompt is asked once with that
        // SSID, and its answer is the key sent to the router.
        assertTrue(model.handOffCurrentNetwork { asked += it; "hotel-pw" })
        assertEquals(listOf("Hotel"), asked)
        // With pollsToJoin at 1, the first status read after connect has ++polls equal to 1, which
        // is not below 1. The fake's keys map is empty, so it reports Connected straight away.
        assertEquals("Hotel" to "hotel-pw", router.connected)
        assertEquals("Hotel", assertIs<Phase.Succeeded>(model.current.phase).result.ssid)
        assertEquals("hotel-pw", store.rememberedPassword("Hotel"))
        assertFalse(model.current.isWorking)
    }

    @Test
    fun `hands off a chosen network`() = runTest {
        val model = model()
        assertTrue(model.handOff(target = HandoffTarget("Cafe", "cafe-pw", CurrentNetwork.Security.SECURED)))
        assertEquals("Cafe" to "cafe-pw", router.connected)
        assertTrue(model.current.runsChosenTarget)
        assertEquals(listOf("Cafe"), model.current.knownSSIDs)
    }

    @Test
    fun `cancels a running handoff`() = runTest {
        val model = model()
        // A 1000-poll join at one poll a second is far past the 20 s connect timeout, so the run
        // is still Working when the clock reaches 3 s.
        router.pollsToJoin = 1_000
        val run = async { model.handOffCurrentNetwork { "pw" } }
        advanceTimeBy(3_000)
        assertIs<Phase.Working>(model.current.phase)
        model.cancelHandoff()
        // Once cancelled, the awaited run returns false and the model is back at Idle with no
        // pending target.
        assertFalse(run.await())
        assertEquals(Phase.Idle, model.current.phase)
        assertFalse(model.current.isWorking)
        assertNull(model.current.pendingTarget)
    }

    @Test
    fun `uses a network the router knows, with the key it saved`() = runTest {
        store.knownSSIDs = listOf("Casa")
        // useKnownNetwork takes no password, so the key the router saved for "Casa" is the one
        // passed to connect.
        router.saved += SavedNetwork("Casa", "casa-key")
        assertTrue(model().useKnownNetwork("Casa"))
        assertEquals("Casa" to "casa-key", router.connected)
    }

    @Test
    fun `forgets a network on the router's list, or on the app's own`() = runTest {
        store.knownSSIDs = listOf("Casa", "Lago")
        store.remember("lago-pw", "Lago")
        router.saved += listOf(SavedNetwork("Casa", "k"), SavedNetwork("Lago", "k"))
        val model = model()
        // While the router manages saved networks, forget asks it to remove the entry and drops
        // the SSID from the model's list. forget returns null in both cases here.
        assertNull(model.forget("Casa"))
        assertEquals(listOf("Casa"), router.removed)
        assertEquals(listOf("Lago"), model.current.knownSSIDs)
        // With managesSavedNetworks false, forget clears only the app's side: the SSID list and
        // the password stored with remember.
        router.manages = false
        assertNull(model.forget("Lago"))
        assertEquals(listOf("Casa"), router.removed, "the router keeps no list, so it is not asked")
        assertEquals(emptyList(), store.knownSSIDs)
        assertNull(store.rememberedPassword("Lago"))
    }

    @Test
    fun `switches the VPN on and off`() = runTest {
        val model = model()
        assertNull(model.setVPN(true))
        // The fake's setVPN answers CONNECTING, and only its next vpnStatus read turns that into
        // CONNECTED. So this state shows the model read the status again after switching.
        assertEquals(VPNStatus.State.CONNECTED, model.current.vpn?.state)
        assertNull(model.setVPN(false))
        assertEquals(VPNStatus.State.OFF, model.current.vpn?.state)
        assertEquals(VPNStatus.State.OFF, router.vpn?.state)
        assertFalse(model.current.isSwitchingVPN)
    }

    /**
     * Two bands with three interfaces, in the order wifi2g, guest2g, wifi5g, all enabled.
     */
    private val bands = json(
        """{"res":[{"band":"2g","ifaces":[{"name":"wifi2g","ssid":"Travel","enabled":true},{"name":"guest2g","ssid":"Guest","enabled":true}]},
            {"band":"5g","ifaces":[{"name":"wifi5g","ssid":"Travel","enabled":true}]}]}""",
    )
    private val mloOn = json("""{"res":{"ifaces":[{"name":"mlo","ssid":"Travel-MLO","enabled":true}]}}""")

    /**
     * Reads the enabled flags in order from either JSON shape. When res is an array, as in the
     * band list, it flattens each entry's ifaces; otherwise it takes res.ifaces, as in the MLO
     * config. For the bands this gives wifi2g, guest2g, wifi5g.
     */
    private fun enabled(config: kotlinx.serialization.json.JsonElement?) =
        (config["res"].array?.flatMap { it["ifaces"].array!! } ?: config["res"]["ifaces"].array!!).map { it["enabled"].bool }

    @Test
    fun `tunes the bands after a 2,4 GHz-only upstream and restores them`() = runTest {
        store.isPro = true
        store.tunesBands = true
        router.wifi = bands
        router.mlo = mloOn
        // The only scanned upstream is on 2.4 GHz, with isPro and tunesBands both on.
        router.scanned = listOf(ScannedNetwork("Hotel", encrypted = true, signal = -60, band = WiFiBand.GHZ24))
        wifi.passwords["Hotel"] = "pw"
        val model = model()
        // The Wi-Fi layer knows "pw" for "Hotel", so the prompt can answer null.
        assertTrue(model.handOffCurrentNetwork { null })
        // After the handoff both 2.4 GHz interfaces are off and the 5 GHz one stays on: false,
        // false, true. The MLO interface is off as well.
        assertEquals(listOf(false, false, true), enabled(router.wifi))
        assertEquals(listOf(false), enabled(router.mlo))
        assertNotNull(model.current.bandNote)
        // Turning tuning off turns every interface back on and clears the "wifi" snapshot the
        // store held for this router.
        model.setTunesBands(false)
        assertEquals(listOf(true, true, true), enabled(router.wifi))
        assertEquals(listOf(true), enabled(router.mlo))
        assertNull(store.settingsBefore("wifi", travelRouter.id))
    }

    @Test
    fun `relaxes the DNS for a hotel login page and restores it`() = runTest {
        val strict = json("""{"mode":"manual","override_vpn":true,"rebind_protection":true,"force_dns":true,"servers":"1.1.1.1"}""")
        router.dns = strict
        val model = model()
        onTheRouter(model)
        wifi.internet = InternetCheck.LoginRequired("http://portal.example/login")
        // A login page seen while on the router switches the router's DNS mode to "auto" and
        // records the portal URL.
        model.checkInternet()
        assertEquals("auto", router.dns["mode"].str)
        assertTrue(model.current.dnsRelaxedForLogin)
        assertTrue(model.current.needsHotelLogin)
        assertEquals("http://portal.example/login", model.current.hotelLoginURL)
        wifi.internet = InternetCheck.Online
        // Once the device is online again, the exact earlier JSON is written back and the stored
        // "dns" snapshot is cleared.
        model.checkInternet()
        assertEquals(strict, router.dns)
        assertFalse(model.current.dnsRelaxedForLogin)
        assertNull(store.settingsBefore("dns", travelRouter.id))
    }

    @Test
    fun `the internet check records the hotel session and its length`() = runTest {
        val model = model()
        onTheRouter(model)
        wifi.internet = InternetCheck.LoginRequired(null)
        // now is passed in so the times are exact: login is needed at 0 and the device is online
        // at 1000, so loggedInAt is 1000.
        model.checkInternet(now = 0)
        wifi.internet = InternetCheck.Online
        model.checkInternet(now = 1_000)
        assertEquals(1_000L, store.loginSession("Hotel")?.loggedInAt)
        model.checkInternet(now = 7_001_000)
        wifi.internet = InternetCheck.LoginRequired(null)
        // A fresh LoginRequired ends the session: the model reports its length and the stored
        // loggedInAt is cleared.
        model.checkInternet(now = 7_401_000)
        assertEquals(7_200_000L, model.current.hotelLoginLength, "two hours")
        assertNull(store.loginSession("Hotel")?.loggedInAt)
    }

    @Test
    fun `refreshes with the router's status`() = runTest {
        router.saved += listOf(SavedNetwork("Hotel", null), SavedNetwork("Casa", null))
        // An ACTIVE backup connection is what state.isOnBackup reflects below.
        router.backup = BackupConnection(BackupConnection.State.ACTIVE, "Phone")
        val model = model()
        onTheRouter(model)
        val state = model.current
        assertEquals(RouterState.Status(router.status), state.router)
        assertEquals(listOf("Hotel", "Casa"), state.knownSSIDs)
        assertEquals("Hotel", state.recentSSIDs.first())
        assertEquals("Hotel", store.lastRouter?.ssid)
        assertEquals(VPNStatus.State.OFF, state.vpn?.state)
        assertTrue(state.isOnBackup)
        assertTrue(state.isOnRouterWiFi)
        assertEquals(InternetCheck.Online, state.internet)
    }

    @Test
    fun `retries the router sign-in after a refusal`() = runTest {
        router.refusal = RouterSyncError.WrongRouterPassword
        val model = model()
        onTheRouter(model)
        assertTrue(model.current.routerSignInBlocked)
        assertIs<RouterState.Error>(model.current.router)
        // calls counts sign-in attempts, so an unchanged count shows the refresh made none while
        // sign-in was blocked.
        val calls = router.calls
        model.refresh()
        assertEquals(calls, router.calls, "a blocked sign-in is not tried again by a refresh")
        router.refusal = null
        // A refresh does not try again but retryRouterSignIn does. With refusal cleared it
        // succeeds and the status is read.
        model.retryRouterSignIn()
        assertFalse(model.current.routerSignInBlocked)
        assertIs<RouterState.Status>(model.current.router)
    }

    @Test
    fun `adds, switches, deletes and tests routers`() = runTest {
        store.isPro = true
        val model = model()
        val home = RouterSettings(name = "Home", adminPassword = "a2", wifiSSID = "Home")
        assertTrue(model.addRouter(home))
        assertEquals(home, model.current.settings)
        assertTrue(model.switchRouter(travelRouter.id))
        assertEquals(travelRouter.id, model.current.settings.id)
        // switchRouter also persists the choice, so loadSettings returns the travel router.
        assertEquals(travelRouter.id, store.loadSettings().id)
        model.deleteRouter(home.id)
        assertEquals(listOf(travelRouter.id), model.current.routers.map { it.id })
        assertTrue(model.testRouter(travelRouter).isSuccess)
        router.refusal = RouterSyncError.WrongRouterPassword
        // testRouter returns a Result, and the driver's refusal comes back unchanged as its
        // exception.
        assertEquals(RouterSyncError.WrongRouterPassword, model.testRouter(travelRouter).exceptionOrNull())
    }

    @Test
    fun `activates a licence only for a valid key, and strikes it when revoked`() = runTest {
        // The verifier checks keys against TestLicense's own public key, so keys made by
        // TestLicense.key pass.
        val model = model { ProLicense.verify(it, TestLicense.publicKey) }
        assertNull(model.activateLicense("RS1-not.valid"))
        assertFalse(model.current.isPro)
        val key = TestLicense.key("order-9")
        // The key is accepted from inside surrounding text, and only the bare key is stored.
        val license = assertNotNull(model.activateLicense("Your key: $key"))
        assertTrue(model.current.isPro)
        assertEquals(key, store.license)
        // The revocation list holds SHA-256 hex hashes of order ids. "order-9" matches this
        // licence, so it is struck and the stored key removed.
        model.checkLicenseRevocation(now = 0) { listOf(TestLicense.hash("order-9")) }
        assertFalse(model.current.isPro)
        assertEquals(license, model.current.revokedLicense)
        assertNull(store.license)
        assertNull(model.activateLicense(key), "a revoked order stays refused")
    }

    @Test
    fun `offers the network for an automatic handoff until it is ignored`() = runTest {
        store.isPro = true
        val model = model()
        assertTrue(model.setAutoMode(AutoMode.ASK))
        model.refreshNetwork()
        assertEquals("Hotel", model.autoHandoffCandidate())
        // Ignoring is persisted in store.ignoredSSIDs and hides the candidate until unignore.
        model.ignore("Hotel")
        assertNull(model.autoHandoffCandidate())
        assertEquals(listOf("Hotel"), store.ignoredSSIDs)
        model.unignore("Hotel")
        assertEquals("Hotel", model.autoHandoffCandidate())
        // noteOffered records the offer, after which the same network is not a candidate.
        model.noteOffered("Hotel")
        assertNull(model.autoHandoffCandidate(), "not offered again within ten minutes")
    }
}
