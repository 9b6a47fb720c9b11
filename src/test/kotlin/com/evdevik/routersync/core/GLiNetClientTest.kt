/*
 * Tests GLiNetClient over HTTP against a StubRouter("glinet", "secret"). The stub is started when
 * the test object is built and closed by `stop` after each test. `driver` builds a client on
 * RecordingTransport wrapped around UrlConnectionTransport. `settled` polls until the uplink
 * leaves Connecting. The tests cover sign-in refusal and lockout, scanning and joining, saved
 * networks, VPN switching, renewing an expired session and reachability. The last test uses
 * UrlConnectionTransport alone against a raw socket.
 */
package com.evdevik.routersync.core

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

/** The GL.iNet driver against the stand-in router, through the transport RouterDrivers gives it. */
class GLiNetClientTest {
    /**
     * Built together with the test object and closed after each test, so state such as failed
     * logins does not carry into the next test.
     */
    private val router = StubRouter("glinet", "secret")

    @AfterTest
    fun stop() = router.close()

    private fun driver(host: String = router.host, password: String = "secret") =
        GLiNetClient(host, adminPassword = password, session = RecordingTransport(UrlConnectionTransport()))

    // Polls the uplink until the join has ended.
    private suspend fun GLiNetClient.settled(): RepeaterStatus {
        // Returns the first status that is not Connecting, whether Idle, Connected or Failed, and
        // gives up after 10 polls.
        repeat(10) { repeaterStatus().let { if (it.state != RepeaterStatus.State.Connecting) return it } }
        error("the uplink never settled")
    }

    @Test
    fun `a wrong admin password is refused, and repeated ones lock sign-in`() = runTest {
        val wrong = driver(password = "guess")
        // Five refusals in a row are needed before the stub locks sign-in.
        repeat(5) { assertFailsWith<RouterSyncError.WrongRouterPassword> { wrong.login() } }
        // Locked now even for the right password, on a call that signs in by itself.
        assertFailsWith<RouterSyncError.RouterLocked> { driver().repeaterStatus() }
    }

    @Test
    fun `scans, then joins a network in range with its key`() = runTest {
        val glinet = driver()
        val seen = glinet.scan()
        // The scan must report "Hotel Roma" on 5 GHz with encryption and the guest network as
        // open.
        assertTrue(seen.any { it.ssid == "Hotel Roma" && it.encrypted && it.band == WiFiBand.GHZ5 })
        assertTrue(seen.any { it.ssid == "Hotel Roma Ospiti" && !it.encrypted })

        glinet.connect("Hotel Roma", "roma2024", manual = false, clonedMAC = null)
        val status = glinet.settled()
        assertTrue(status.isConnected)
        assertEquals("Hotel Roma", status.ssid)
        assertEquals("10.20.0.37", status.ipAddress)
    }

    @Test
    fun `a wrong key ends Failed`() = runTest {
        val glinet = driver()
        glinet.connect("Caffè Centrale", "latte", manual = false, clonedMAC = null)
        assertEquals(RepeaterStatus.State.Failed, glinet.settled().state)
    }

    @Test
    fun `lists the saved networks and removes one`() = runTest {
        val glinet = driver()
        glinet.connect("Hotel Roma", "roma2024", manual = false, clonedMAC = null)
        // A null key saves an open network; `savedNetworks` returns it with a null key, in the
        // order the networks were joined.
        glinet.connect("Hotel Roma Ospiti", null, manual = false, clonedMAC = null)
        assertEquals(
            listOf(SavedNetwork("Hotel Roma", "roma2024"), SavedNetwork("Hotel Roma Ospiti", null)),
            glinet.savedNetworks(),
        )
        glinet.removeSaved("Hotel Roma")
        // Removing one network by SSID leaves the other one in place.
        assertEquals(listOf("Hotel Roma Ospiti"), glinet.savedNetworks().map { it.ssid })
    }

    @Test
    fun `switches the VPN on and off`() = runTest {
        val glinet = driver()
        assertEquals(VPNStatus.State.OFF, glinet.vpnStatus()?.state)
        // `setVPN(true)` answers CONNECTING at once; the next `vpnStatus` call reads CONNECTED.
        assertEquals(VPNStatus.State.CONNECTING, glinet.setVPN(true).state)
        val up = glinet.vpnStatus()
        assertEquals(VPNStatus.State.CONNECTED, up?.state)
        assertEquals("10.64.0.2", up?.address)
        assertEquals(VPNStatus.State.OFF, glinet.setVPN(false).state)
    }

    @Test
    fun `signs in again once the router has dropped the session`() = runTest {
        // A separate stub whose sessions last only 0.2 s, closed by `use` independently of the
        // shared one.
        StubRouter("glinet", "secret", "--session-seconds", "0.2").use { short ->
            val glinet = driver(short.host)
            glinet.repeaterStatus()
            // Real sleep, because the stub's session clock runs in real time and runTest's virtual
            // time would not make the session expire.
            Thread.sleep(400)
            // Getting Idle here, not an error, shows that the driver signed in again by itself.
            assertEquals(RepeaterStatus.State.Idle, glinet.repeaterStatus().state)
        }
    }

    @Test
    fun `reachability is a plain no once the router is gone`() = runTest {
        val glinet = driver()
        assertTrue(glinet.isReachable())
        // Closing the stub while the driver still exists checks that reachability turns false
        // instead of throwing.
        router.close()
        assertFalse(glinet.isReachable(1.0))
    }

    @Test
    fun `a reply whose body stops coming is an error, not an empty answer`() = runTest {
        // Port 0 picks a free port on loopback, with a backlog of 1 for the single connection.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread(isDaemon = true) {
                server.accept().use {
                    // The reply declares 100 bytes of body but sends only a few, then keeps the
                    // socket open for 2 s, longer than the 0.5 timeout below.
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"id\":1".toByteArray())
                    Thread.sleep(2_000)
                }
            }
            assertFailsWith<IOException> {
                // The truncated body must end in an IOException, not come back as a short answer.
                UrlConnectionTransport().post(ByteArray(2), "http://127.0.0.1:${server.localPort}/rpc", 0.5)
            }
        }
    }
}
