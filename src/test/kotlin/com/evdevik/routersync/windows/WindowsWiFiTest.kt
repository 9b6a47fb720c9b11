/*
 * Tests WindowsWiFi against a radio file that the environment variable names, with one
 * tab-separated line per network in range, saved profile, current network or location setting.
 * radio rewrites the whole file before each scenario, and profiles reads it back to see what join
 * wrote. The tests cover reading the current network and saved passwords, joining with or without
 * a key, rewriting stale profiles, the errors for joins that cannot be made, visibility, and
 * denied location access.
 */
package com.evdevik.routersync.windows

import com.evdevik.routersync.core.CurrentNetwork
import com.evdevik.routersync.core.RouterSyncError
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** WindowsWiFi on the wlanapi stand-in (stubs/wlanapi), whose radio is the file the pom names. */
class WindowsWiFiTest {
    private val radio = File(System.getenv("WLANAPI_STANDIN"))
    private val wifi = WindowsWiFi()

    /**
     * Every call replaces the whole file: the same three networks in range, followed by the given
     * lines, so no state carries over from an earlier call.
     */
    private fun radio(vararg lines: String) = radio.writeText(
        "network\tHotel Roma\tWPA2PSK\tbenvenuti&co\t80\t36\n" +
            "network\tTravel Router\tWPA2PSK\trouter-pass\t90\t6\n" +
            "network\tCaffè\topen\t\t40\t1\n" +
            lines.joinToString("") { "$it\n" },
    )

    private fun profiles() = radio.readLines().filter { it.startsWith("profile") }

    @Test
    fun `reads the current network and its saved password`() = runBlocking {
        radio("current\tHotel Roma", "profile\tHotel Roma\tWPA2PSK\tbenvenuti&co")
        assertEquals(CurrentNetwork("Hotel Roma", CurrentNetwork.Security.SECURED, "5 GHz", -60), wifi.currentNetwork())
        assertEquals("Hotel Roma", wifi.currentSSID())
        assertEquals("benvenuti&co", wifi.knownPassword("Hotel Roma"))
        // A network that is in range but has no saved profile yields no known password.
        assertNull(wifi.knownPassword("Travel Router"))
    }

    @Test
    fun `joins through the saved profile`() = runBlocking {
        radio("current\tHotel Roma", "profile\tTravel Router\tWPA2PSK\trouter-pass")
        // With no key given, join falls back to the profile saved for that network.
        wifi.join("Travel Router", null)
        assertEquals(CurrentNetwork("Travel Router", CurrentNetwork.Security.SECURED, "2.4 GHz", -55), wifi.currentNetwork())
    }

    @Test
    fun `writes a profile when none is saved or the saved key is another`() = runBlocking {
        radio("current\tHotel Roma")
        wifi.join("Travel Router", "router-pass")
        assertEquals("Travel Router", wifi.currentSSID())
        // Joining with a key when no profile exists writes exactly one profile, holding that key.
        assertEquals(listOf("profile\tTravel Router\tWPA2PSK\trouter-pass"), profiles())

        // A profile saved with an old key is replaced when join is given a new one, as the next
        // line confirms.
        radio("profile\tTravel Router\tWPA2PSK\told-pass")
        wifi.join("Travel Router", "router-pass")
        assertEquals("router-pass", wifi.knownPassword("Travel Router"))
        wifi.join("Caffè", null)
        assertEquals(CurrentNetwork.Security.OPEN, wifi.currentNetwork()?.security)
    }

    @Test
    fun `joins it can't make are refused`() = runBlocking {
        radio()
        // With no saved profile and no key there is nothing to join with, so this join fails with
        // JoinRouterManually.
        assertFailsWith<RouterSyncError.JoinRouterManually> { wifi.join("Travel Router", null) }
        val refused = assertFailsWith<RouterSyncError.JoinFailed> { wifi.join("Travel Router", "short") }
        // The failure keeps the platform's reason code in technicalDetail, and that detail is also
        // used as the assertion's message.
        assertTrue(refused.technicalDetail!!.contains("reason 262148"), refused.technicalDetail)
        assertFailsWith<RouterSyncError.RouterWiFiNotFound> { wifi.join("Faraway", "far-away-pass") }
        // radio() wrote no current line and none of the failed joins connected, so no network is
        // current.
        assertNull(wifi.currentNetwork())
    }

    @Test
    fun `sees the networks in range`() = runBlocking {
        radio()
        assertTrue(wifi.isVisible("Travel Router"))
        assertFalse(wifi.isVisible("Faraway"))
    }

    @Test
    fun `location denied hides the network`() = runBlocking {
        radio("current\tHotel Roma", "location\tdenied")
        // Denied location makes currentNetwork throw, while currentSSID and isVisible report
        // nothing instead of throwing.
        assertFailsWith<RouterSyncError.LocationDenied> { wifi.currentNetwork() }
        assertNull(wifi.currentSSID())
        assertFalse(wifi.isVisible("Hotel Roma"))
    }
}
