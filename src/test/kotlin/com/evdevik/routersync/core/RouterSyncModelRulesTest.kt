/*
 * Tests RouterSyncModel's rules through testModel, using TestWiFi, TestRouter, a store from
 * testStore and a clock that reads `now`, which tests advance by hand. Tests arrange the test
 * doubles and the store first and then build the model. The cases cover an unconfigured router,
 * falling back from a refused password, a result expiring, sign-in refused from off the router's
 * Wi-Fi, ordering and limiting known networks, refusing a second router without Pro, a VPN out of
 * reach, following a router to another host, and a backup that keeps connecting.
 */
package com.evdevik.routersync.core

import com.evdevik.routersync.core.RouterSyncModel.Phase
import com.evdevik.routersync.core.RouterSyncModel.RouterState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

/** The rules and branches the model's jobs rest on. */
class RouterSyncModelRulesTest {
    private val wifi = TestWiFi()
    private val router = TestRouter()
    private val store = testStore()
    /**
     * Milliseconds, as the expiry test shows: 600_000 is ten minutes.
     */
    private var now = 0L

    /**
     * The lambda reads `now` on every call, so changes made after the model is built still take
     * effect.
     */
    private fun model() = testModel(wifi, router, store, clock = { now })

    @Test
    fun `an unconfigured router fails the handoff without being asked`() = runTest {
        val model = testModel(wifi, router, testStore(router = null))
        assertFalse(model.handOffCurrentNetwork { "pw" })
        assertEquals(Phase.Failed(RouterSyncError.RouterNotConfigured), model.current.phase)
        // With no router in the store, the model fails without making a single call to the router.
        assertEquals(0, router.calls)
    }

    @Test
    fun `a remembered password the network refused gives way to the system's`() = runTest {
        store.remember("old", "Hotel")
        wifi.passwords["Hotel"] = "new"
        router.keys["Hotel"] = "new"
        val model = model()
        // The first attempt uses the remembered "old", which the router refuses.
        assertFalse(model.handOffCurrentNetwork { null })
        assertEquals(Phase.Failed(RouterSyncError.ConnectFailed("Hotel")), model.current.phase)
        // The second attempt switches to the system's "new", succeeds, and replaces the remembered
        // password.
        assertTrue(model.handOffCurrentNetwork { null })
        assertEquals("Hotel" to "new", router.connected)
        assertEquals("new", store.rememberedPassword("Hotel"))
    }

    @Test
    fun `a result expires after ten minutes`() = runTest {
        val model = model()
        assertTrue(model.handOffCurrentNetwork { "pw" })
        now = 599_999
        model.refreshNetwork()
        // At 599_999 ms the success is still shown.
        assertIs<Phase.Succeeded>(model.current.phase)
        now = 600_000
        model.refreshNetwork()
        // At exactly 600_000 ms the phase goes back to Idle, so the expiry boundary counts as
        // expired.
        assertEquals(Phase.Idle, model.current.phase)
    }

    @Test
    fun `a sign-in refused from off the router's Wi-Fi is no blocker`() = runTest {
        router.refusal = RouterSyncError.WrongRouterPassword
        val model = model()
        model.refresh()
        // Off the router's Wi-Fi a refused sign-in shows as Unreachable, and sign-in is not marked
        // as blocked.
        assertEquals(RouterState.Unreachable, model.current.router)
        assertFalse(model.current.routerSignInBlocked)
    }

    @Test
    fun `known networks put the router's first, then the recent ones, three of them free`() = runTest {
        store.knownSSIDs = listOf("A", "B", "C", "D")
        store.recentSSIDs = listOf("D")
        router.saved += listOf("A", "B", "C", "D").map { SavedNetwork(it, "k") }
        router.status = RepeaterStatus(RepeaterStatus.State.Connected, "B")
        wifi.on("Travel")
        val model = model()
        model.refresh()
        // B comes first because the router is connected to it, then D as recent, then A and C in
        // stored order.
        assertEquals(listOf("B", "D", "A", "C"), model.current.knownNetworks.map { it.ssid })
        assertEquals(listOf(true, false, false, false), model.current.knownNetworks.map { it.isActive })
        // One of the four is locked, so three are free; C falls outside the free ones.
        assertEquals(1, model.current.lockedNetworkCount)
        assertFalse(model.useKnownNetwork("C"))
        // Using the locked network is refused before the router is asked to connect.
        assertEquals(null, router.connected)
    }

    @Test
    fun `without Pro a second router is refused, and the only router stays`() = runTest {
        val model = model()
        assertFalse(model.addRouter(RouterSettings(name = "Home", adminPassword = "a2")))
        assertFalse(model.switchRouter("no-such-router"))
        model.deleteRouter(travelRouter.id)
        // Deleting the only router is ignored, and the list stays as it was.
        assertEquals(listOf(travelRouter), model.current.routers)
    }

    @Test
    fun `the VPN is not switched on a router out of reach`() = runTest {
        router.reachable = false
        val model = model()
        assertEquals(RouterSyncError.VpnOutOfReach, model.setVPN(true))
        assertEquals(RouterSyncError.VpnOutOfReach, model.current.vpnError)
        assertFalse(model.current.isSwitchingVPN)
        // The refusal is returned and stored in vpnError; the switching flag is cleared and the
        // router's VPN stays OFF.
        assertEquals(VPNStatus.State.OFF, router.vpn?.state)
    }

    @Test
    fun `a router answering on another of its default hosts is followed there`() = runTest {
        val model = testModel(wifi, TestRouter(displayHost = "console.gl-inet.com"), store)
        model.refreshRouter()
        // The router answers under its display host, and the model adopts that host.
        assertEquals("console.gl-inet.com", model.current.settings.host)
        // The new host is also saved in the store, not only shown in the model state.
        assertEquals("console.gl-inet.com", store.loadSettings().host)
        assertNotNull(model.current.addressNote)
    }

    @Test
    fun `a backup still connecting after a minute shows as not connecting`() = runTest {
        router.backup = BackupConnection(BackupConnection.State.CONNECTING)
        val model = model()
        model.refreshRouter()
        // At time 0 the router's CONNECTING is shown as it is.
        assertEquals(BackupConnection.State.CONNECTING, model.current.backup?.state)
        now = 60_000
        model.refreshRouter()
        // At 60_000 ms the same CONNECTING report is shown as NOT_CONNECTING.
        assertEquals(BackupConnection.State.NOT_CONNECTING, model.current.backup?.state)
    }
}
