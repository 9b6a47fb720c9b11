/*
 * Tests the driver that RouterDrivers.make returns for RouterKind.OPENWRT, against a
 * StubRouter("openwrt", "admin"). `withRouter` starts the stub with any extra arguments, builds a
 * driver with the given password, runs the test body inside runTest and closes the stub
 * afterwards. `statusUntil` polls the uplink until a condition holds, for at most ten polls. One
 * test changes the stub's config directly through its /ubus endpoint and then checks that the
 * driver sees the change.
 */
package com.evdevik.routersync.core

import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The OpenWrt driver, as the program makes it, against the stand-in router playing OpenWrt with travelmate. */
class OpenWrtClientTest {
    private fun driver(host: String, password: String = "admin") =
        RouterDrivers.make(RouterSettings(kind = RouterKind.OPENWRT, host = host, adminPassword = password))

    /**
     * runTest blocks until the body finishes, so `use` closes the stub only after the test is
     * done.
     */
    private fun withRouter(vararg extra: String, password: String = "admin", test: suspend (StubRouter, RouterDriver) -> Unit) =
        StubRouter("openwrt", "admin", *extra).use { stub -> runTest { test(stub, driver(stub.host, password)) } }

    private suspend fun RouterDriver.statusUntil(done: (RepeaterStatus) -> Boolean): RepeaterStatus {
        repeat(10) { repeaterStatus().let { if (done(it)) return it } }
        error("no such status in 10 polls")
    }

    @Test
    fun `a refused sign-in is a wrong password, and a silent host is unreachable`() = withRouter(password = "wrong") { _, client ->
        assertTrue(client.isReachable())
        // The host is reachable, yet both an explicit login and `savedNetworks`, which signs in by
        // itself, are refused as a wrong password.
        assertFailsWith<RouterSyncError.WrongRouterPassword> { client.login() }
        assertFailsWith<RouterSyncError.WrongRouterPassword> { client.savedNetworks() }
        // The test relies on nothing answering on port 1, and expects a plain false within the 0.5
        // timeout.
        assertFalse(driver("127.0.0.1:1").isReachable(0.5))
    }

    @Test
    fun `scan lists the networks in range on every radio`() = withRouter { _, client ->
        val found = client.scan()
        // The same SSID seen on both radios gives two entries, one for each band.
        assertEquals(setOf(WiFiBand.GHZ24, WiFiBand.GHZ5), found.filter { it.ssid == "Hotel Roma" }.map { it.band }.toSet())
        assertFalse(found.first { it.ssid == "Hotel Roma Ospiti" }.encrypted)
    }

    @Test
    fun `connect joins a network in range, and a wrong key ends failed`() = withRouter { _, client ->
        client.scan()
        // The cloned MAC is passed through; this test checks only that the join succeeds.
        client.connect("Hotel Roma", "roma2024", manual = false, clonedMAC = "AA:BB:CC:DD:EE:FF")
        val up = client.statusUntil { it.isConnected }
        assertEquals("Hotel Roma", up.ssid)
        assertEquals("10.20.0.37", up.ipAddress)

        client.connect("Caffè Centrale", "latte", manual = false, clonedMAC = null)
        // A failed join still reports the SSID it tried.
        assertEquals("Caffè Centrale", client.statusUntil { it.state == RepeaterStatus.State.Failed }.ssid)
    }

    @Test
    fun `uplinks are the saved networks, last joined first, and removeSaved drops one`() = withRouter { _, client ->
        client.connect("Hotel Roma", "roma2024", manual = false, clonedMAC = null)
        // `manual = true` adds a network the scan did not list.
        client.connect("Hidden", "secret", manual = true, clonedMAC = null)
        // Joining a saved network again without a key reuses its uplink and keeps the key.
        client.connect("Hotel Roma", null, manual = false, clonedMAC = null)
        // Rejoining Hotel Roma without a key moves it to the front and keeps "roma2024", so the
        // list is ordered last joined first.
        assertEquals(listOf(SavedNetwork("Hotel Roma", "roma2024"), SavedNetwork("Hidden", "secret")), client.savedNetworks())
        assertEquals("Hotel Roma", client.statusUntil { it.isConnected }.ssid)

        client.removeSaved("Hotel Roma")
        assertEquals(listOf(SavedNetwork("Hidden", "secret")), client.savedNetworks())
    }

    @Test
    fun `the VPN is the WireGuard interface, up and down`() = withRouter { _, client ->
        assertEquals(VPNStatus(VPNStatus.State.OFF, "wg0"), client.vpnStatus())
        assertEquals(VPNStatus.State.CONNECTING, client.setVPN(true).state)
        assertEquals(VPNStatus(VPNStatus.State.CONNECTED, "wg0", "10.64.0.2"), client.vpnStatus())
        assertEquals(VPNStatus.State.OFF, client.setVPN(false).state)
    }

    @Test
    fun `without a WireGuard interface there is no VPN`() = withRouter { stub, client ->
        // Deleted as LuCI would: through ubus, in a session of its own.
        val http = UrlConnectionTransport()
        // Posts a JSON-RPC "call" with the session id and the given arguments, and returns the
        // second element of "result", or null when there is none.
        suspend fun ubus(sid: String, vararg call: String) = parseJson(http.post(
            """{"jsonrpc":"2.0","id":1,"method":"call","params":["$sid",${call.joinToString(",")}]}""".encodeToByteArray(),
            "http://${stub.host}/ubus", 5.0,
        ))["result"].array?.getOrNull(1)
        // Signs in over ubus to get a session of its own, apart from the driver's.
        val sid = ubus("0".repeat(32), "\"session\"", "\"login\"", """{"username":"root","password":"admin"}""")["ubus_rpc_session"].str!!
        // Deletes the wg0 section and then commits it, so the change reaches the stored network
        // config.
        ubus(sid, "\"uci\"", "\"delete\"", """{"config":"network","section":"wg0"}""")
        ubus(sid, "\"uci\"", "\"commit\"", """{"config":"network"}""")

        // With wg0 gone, `vpnStatus` returns null instead of a state.
        assertNull(client.vpnStatus())
        // Switching on fails with VpnUnavailable.
        assertFailsWith<RouterSyncError.VpnUnavailable> { client.setVPN(true) }
    }

    @Test
    fun `an expired session is renewed without a login call`() = withRouter("--session-seconds", "0.3") { _, client ->
        assertEquals(emptyList(), client.savedNetworks())
        // A real 500 ms sleep outlasts the session, and the second call must renew it without an
        // explicit login.
        Thread.sleep(500)
        assertEquals(emptyList(), client.savedNetworks())
    }
}
