/*
 * Runs AsusClient over HTTP against a StubRouter started as "asus". Each test opens the stub with
 * `use`, so it is closed even when an assertion fails. `client` builds a driver on
 * RecordingTransport wrapped around UrlConnectionTransport. The `outcome` extension polls the
 * uplink until a join ends and counts the polls that threw, so a test can check that the router
 * restarts to apply a join. Within a test the order of calls matters: refused logins come before
 * the captcha demand, and the saved-network checks run only after a join has settled.
 */
package com.evdevik.routersync.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

/** AsusClient against the stand-in router playing an ASUS (stubs/router/asus.py). */
class AsusClientTest {
    /**
     * The password defaults to the stub's own, so only a test that passes another value sees a
     * refusal.
     */
    private fun client(router: StubRouter, password: String = router.password) =
        AsusClient(router.host, username = "admin", password = password, transport = RecordingTransport(UrlConnectionTransport()))

    /** Polls the uplink until it ends, counting the polls the restarting router left unanswered. */
    private suspend fun AsusClient.outcome(): Pair<RepeaterStatus, Int> {
        // Counts polls that threw, which happens while the router is restarting and not answering.
        var silent = 0
        repeat(20) {
            // A thrown poll becomes null and the loop goes on, so a restart does not end the
            // polling.
            val status = try { repeaterStatus() } catch (e: Exception) { silent++; null }
            // Stops on Connected or Failed; Connecting and Idle keep polling, for at most 20 polls
            // before `error`.
            if (status != null && (status.isConnected || status.state == RepeaterStatus.State.Failed)) return status to silent
        }
        error("the uplink never settled")
    }

    @Test
    fun `wrong passwords, then a captcha demand`() = runTest {
        StubRouter("asus").use { router ->
            repeat(2) { assertFailsWith<RouterSyncError.WrongRouterPassword> { client(router, "wrong").login() } }
            // After two refused logins even the right password is met with AsusCaptcha, so the
            // stub counts failures across separate client instances.
            assertFailsWith<RouterSyncError.AsusCaptcha> { client(router).login() }
        }
    }

    @Test
    fun `scans, joins through the restart and keeps the network as the saved one`() = runTest {
        StubRouter("asus").use { router ->
            val asus = client(router)
            // No login(): the driver signs in by itself, and again after the restart drops its session.
            val seen = asus.scan()
            // "Hotel Roma" appears in more than one scan entry; the entry with the strongest
            // signal must be on 5 GHz.
            assertEquals(WiFiBand.GHZ5, seen.filter { it.ssid == "Hotel Roma" }.maxBy { it.signal }.band)
            assertFalse(seen.first { it.ssid == "Hotel Roma Ospiti" }.encrypted)
            assertTrue(seen.first { it.ssid == "Caffè Centrale" }.encrypted)

            // This restart is why `outcome` tolerates and counts unanswered polls.
            assertTrue(asus.restartsToApply)
            asus.connect("Hotel Roma", "roma2024", manual = false, clonedMAC = null)
            val (status, silent) = asus.outcome()
            assertEquals(RepeaterStatus.State.Connected, status.state)
            assertEquals("Hotel Roma", status.ssid)
            assertTrue(silent > 0, "the router restarts to apply")

            // The join's key is saved with its network and read back unchanged.
            assertEquals(listOf(SavedNetwork("Hotel Roma", "roma2024")), asus.savedNetworks())
            asus.removeSaved("Hotel Roma")
            assertEquals(emptyList(), asus.savedNetworks())
            // Removing the only saved network also leaves the uplink Idle.
            assertEquals(RepeaterStatus.State.Idle, asus.repeaterStatus().state)
        }
    }

    @Test
    fun `a refused key ends failed`() = runTest {
        StubRouter("asus").use { router ->
            val asus = client(router)
            asus.connect("Caffè Centrale", "latte", manual = false, clonedMAC = null)
            // A wrong key must reach Failed within the 20 polls of `outcome` rather than keep
            // connecting.
            assertEquals(RepeaterStatus.State.Failed, asus.outcome().first.state)
        }
    }

    @Test
    fun `an unreachable router reads as not reachable`() = runTest {
        val nobody = AsusClient("127.0.0.1:1", username = "admin", password = "admin", transport = UrlConnectionTransport())
        // With a 0.5 timeout a refused connection has to come back as false, not as a thrown
        // exception.
        assertFalse(nobody.isReachable(0.5))
    }
}
