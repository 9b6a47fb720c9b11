/*
 * Tests Handoff with TestWiFi and TestRouter and with virtual time. `handoff` builds each Handoff
 * from travelRouter, the two test doubles, testTiming and virtualSleep, plus a clock in seconds
 * read from testScheduler, so grace periods and timeouts are measured on the virtual scheduler.
 * The capture tests check which password is chosen and that capture refuses the router's own Wi-Fi
 * and no Wi-Fi at all. The send tests check how the password is used, the failure grace, the
 * timeout, rejoining the router's Wi-Fi and retrying a refused sign-in.
 */
package com.evdevik.routersync.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest

class HandoffTest {
    private val wifi = TestWiFi()
    private val router = TestRouter()

    /**
     * The router lambda always returns the same TestRouter, so settings made on `router` reach
     * every new Handoff. The clock divides milliseconds by 1000.0, for example 4000 ms gives 4.0.
     */
    private fun TestScope.handoff(others: List<String> = emptyList()) = Handoff(
        travelRouter, wifi, testTiming, { router }, virtualSleep, { testScheduler.currentTime / 1000.0 }, others,
    )

    /**
     * Passes fixed remembered and typed passwords, turns MAC cloning off and ignores progress.
     */
    private suspend fun Handoff.capture(remembered: String? = null, typed: String? = null) =
        captureCurrentNetwork({ remembered }, { typed }, cloneMAC = false, progress = {})

    @Test
    fun `captures the network with a remembered, the system's or a typed password`() = runTest {
        // A remembered password wins over a typed one.
        assertEquals("kept", handoff().capture(remembered = "kept", typed = "typed").password)
        wifi.passwords["Hotel"] = "system"
        val known = handoff().capture(typed = "typed")
        // With nothing remembered, the system's saved password is used, and its source is recorded
        // as DEVICE.
        assertEquals("system" to HandoffTarget.PasswordSource.DEVICE, known.password to known.passwordSource)
        wifi.passwords.clear()
        val asked = handoff().capture(typed = "typed")
        // When neither is available, the typed password is used, with source PERSON.
        assertEquals("typed" to HandoffTarget.PasswordSource.PERSON, asked.password to asked.passwordSource)
        wifi.on("Lobby", CurrentNetwork.Security.OPEN)
        // An open network captures no password even when one was typed.
        assertNull(handoff().capture(typed = "typed").password, "an open network needs none")
    }

    @Test
    fun `refuses the router's own Wi-Fi and no Wi-Fi at all`() = runTest {
        wifi.on("Travel")
        assertEquals(RouterSyncError.AlreadyOnRouter("Travel"), assertFailsWith<RouterSyncError> { handoff().capture() })
        wifi.on("Travel 5G")
        // SSIDs passed in `others` also count as the router's own Wi-Fi.
        assertFailsWith<RouterSyncError.AlreadyOnRouter> { handoff(others = listOf("Travel 5G")).capture() }
        wifi.network = null
        assertEquals(RouterSyncError.NotOnWiFi, assertFailsWith<RouterSyncError> { handoff().capture() })
    }

    /**
     * Secured, with no password of its own and a DEVICE source, so `send` has to find a key
     * somewhere else.
     */
    private val cafe = HandoffTarget("Cafe", null, CurrentNetwork.Security.SECURED, passwordSource = HandoffTarget.PasswordSource.DEVICE)

    @Test
    fun `a secured network needs a password unless the router saved it`() = runTest {
        router.scanned = listOf(ScannedNetwork("Cafe", encrypted = true, signal = -50, band = WiFiBand.GHZ5))
        // The scan shows Cafe as encrypted with no key at hand, so `send` refuses before
        // connecting; `connected` stays null.
        assertEquals(RouterSyncError.PasswordNeeded("Cafe"), assertFailsWith<RouterSyncError> { handoff().send(cafe) {} })
        assertNull(router.connected)
        router.saved += SavedNetwork("Cafe", "saved-key")
        // A key the router has saved for the SSID is used and reported as `usedPassword`.
        assertEquals("saved-key", handoff().send(cafe) {}.usedPassword)
        assertEquals("Cafe" to "saved-key", router.connected)
    }

    @Test
    fun `an open network gets no password unless the person typed one`() = runTest {
        router.scanned = listOf(ScannedNetwork("Cafe", encrypted = false, signal = -50, band = WiFiBand.GHZ5))
        handoff().send(cafe.copy(password = "from-device")) {}
        // On an open network a password that came from the device is dropped.
        assertEquals("Cafe" to null, router.connected)
        handoff().send(cafe.copy(password = "typed", passwordSource = HandoffTarget.PasswordSource.PERSON)) {}
        // A password the person typed is passed on even for an open network.
        assertEquals("Cafe" to "typed", router.connected)
    }

    @Test
    fun `a failed reading counts only after the grace, and no answer times out`() = runTest {
        router.keys["Cafe"] = "right"
        // The router knows "right", so "wrong" ends in ConnectFailed.
        assertEquals(RouterSyncError.ConnectFailed("Cafe"), assertFailsWith<RouterSyncError> { handoff().send(cafe.copy(password = "wrong")) {} })
        // The failure is reported only after the 3 s grace; 4000 ms or later shows the early
        // failed readings were not acted on.
        assertTrue(testScheduler.currentTime >= 4_000, "failed at ${testScheduler.currentTime} ms, inside the 3 s grace")
        // The join never completes within the test, so `send` has to run out of time.
        router.pollsToJoin = 1_000
        val start = testScheduler.currentTime
        assertEquals(RouterSyncError.ConnectTimedOut("Cafe"), assertFailsWith<RouterSyncError> { handoff().send(cafe.copy(password = "right")) {} })
        // The timeout is measured from `start` and must land between 20 and 22 s of virtual time.
        assertTrue(testScheduler.currentTime - start in 20_000..22_000)
    }

    @Test
    fun `rejoins the router's Wi-Fi when the device drops off it while the router is silent`() = runTest {
        wifi.on("Travel")
        // On connect the router goes silent and the device moves to Hotel; rejoining the router's
        // Wi-Fi (`onJoin`) makes the router answer again.
        router.onConnect = { router.silent = true; wifi.on("Hotel") }
        wifi.onJoin = { router.silent = false }
        val result = handoff().send(cafe.copy(password = "pw")) {}
        assertEquals("Cafe", result.ssid)
        // Exactly one rejoin, to the router's SSID "Travel".
        assertEquals(listOf("Travel"), wifi.joins)
        // The rejoin waits for 4 s of silence first.
        assertTrue(testScheduler.currentTime >= 4_000, "rejoined before the 4 s of silence")
    }

    @Test
    fun `a sign-in refused from another network is tried again on the router's Wi-Fi`() = runTest {
        router.refusal = RouterSyncError.WrongRouterPassword
        // The refusal goes away once the device joins the router's Wi-Fi, and the retry there
        // succeeds.
        wifi.onJoin = { router.refusal = null }
        val result = handoff().send(cafe.copy(password = "pw")) {}
        assertEquals(listOf("Travel"), wifi.joins)
        // The result message says the handoff went through the router's Wi-Fi, in either of the
        // two languages it can use.
        assertTrue(result.message.contains("router's Wi-Fi") || result.message.contains("Wi-Fi del router"))
        wifi.on("Travel")
        router.refusal = RouterSyncError.WrongRouterPassword
        // Already on "Travel", a refusal is not retried and reaches the caller as
        // WrongRouterPassword.
        assertEquals(RouterSyncError.WrongRouterPassword, assertFailsWith<RouterSyncError> { handoff().send(cafe.copy(password = "pw")) {} })
    }
}
