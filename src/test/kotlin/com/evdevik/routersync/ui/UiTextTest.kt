/*
 * Checks the pure text rules behind the screens, with no UI: RouterStatusText's short status, dot
 * colour and full line, relativeTime, HotelLoginText's caption, and the cleaning and comparing of
 * RouterSettings. The status test layers copies of one State, each adding a condition that should
 * outrank the last. That traces the priority working, then refused router sign-in, then hotel
 * sign-in, then backup, then plain online. The other tests feed fixed millisecond lengths and
 * settings and compare the exact strings or flags.
 */
package com.evdevik.routersync.ui

import com.evdevik.routersync.core.BackupConnection
import com.evdevik.routersync.core.HandoffStep
import com.evdevik.routersync.core.InternetCheck
import com.evdevik.routersync.core.RepeaterStatus
import com.evdevik.routersync.core.RouterKind
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel.Phase
import com.evdevik.routersync.core.RouterSyncModel.RouterState
import com.evdevik.routersync.core.RouterSyncModel.State
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The rules under the screens: the router's status in words, the hotel sign-in caption, the settings form. */
class UiTextTest {
    private val online = RouterState.Status(RepeaterStatus(RepeaterStatus.State.Online, "Hotel Roma", "10.20.0.37"))

    @Test
    fun `the short status goes by priority, and backup outranks a plain connection`() {
        val base = State(router = online)
        assertEquals("Online on Hotel Roma", RouterStatusText.short(base))
        assertEquals(Brand.green, RouterStatusText.dotColor(base))
        // An active backup connection outranks the plain connection: the text names the phone and
        // the dot turns orange instead of green.
        val onBackup = base.copy(backup = BackupConnection(BackupConnection.State.ACTIVE))
        assertEquals("Online on the phone", RouterStatusText.short(onBackup))
        assertEquals(Brand.orange, RouterStatusText.dotColor(onBackup))
        assertEquals("The router is on “Hotel Roma”, but the internet comes from the phone over USB.", RouterStatusText.line(onBackup))
        // A pending hotel sign-in outranks the backup in the short text.
        val login = onBackup.copy(internet = InternetCheck.LoginRequired(null))
        assertEquals("Sign-in needed", RouterStatusText.short(login))
        // A refused router password outranks the hotel sign-in.
        val blocked = login.copy(routerSignInError = RouterSyncError.WrongRouterPassword)
        assertEquals("Router sign-in refused", RouterStatusText.short(blocked))
        // A running handoff outranks everything else, and its dot is blue.
        val working = blocked.copy(phase = Phase.Working(HandoffStep.LoggingIn))
        assertEquals("Handoff in progress", RouterStatusText.short(working))
        assertEquals(Brand.blue, RouterStatusText.dotColor(working))
        // The full line of the plain online state names the SSID and the IP.
        assertEquals("Router online on “Hotel Roma” · IP 10.20.0.37.", RouterStatusText.line(base))
    }

    @Test
    fun `an unreachable router tells when it was last online`() {
        val now = System.currentTimeMillis()
        // Last seen online 90 minutes before now.
        val last = State(router = RouterState.Unreachable, lastRouter = com.evdevik.routersync.core.RouterSnapshot("Hotel Roma", true, now - 90 * 60_000))
        // 90 minutes reads as "1 hour ago", so whole hours are not rounded up from the half.
        assertTrue(RouterStatusText.line(last).endsWith(" Last time it was online on “Hotel Roma”, 1 hour ago."))
        // relativeTime takes the past time first and now second; 30 hours apart reads "yesterday".
        assertEquals("yesterday", relativeTime(0, 30 * 3_600_000L))
        // A time one minute after now still reads "just now".
        assertEquals("just now", relativeTime(60_000, 0))
    }

    @Test
    fun `the hotel sign-in caption rounds the length and adds what Pro does`() {
        // 5,400,000 ms is 90 minutes, and the caption rounds it up to "about 2 hours", unlike
        // relativeTime above.
        assertTrue(HotelLoginText.info(5_400_000, alertsWithPro = false, learnsLength = false).endsWith(" Sign-in lasts about 2 hours here."))
        // 20,000 ms, twenty seconds, still reads as "about a minute".
        assertTrue(HotelLoginText.info(20_000, alertsWithPro = false, learnsLength = true).endsWith(" Sign-in lasts about a minute here."))
        // With no known length, the caption ends with what RouterSync does once it learns one and
        // what Pro adds.
        val unknown = HotelLoginText.info(null, alertsWithPro = true, learnsLength = true)
        assertTrue(unknown.endsWith(" from then on it tells you. With Pro, RouterSync tells you when it runs out."))
    }

    @Test
    fun `the settings form is tidied, and only a new host or kind starts over`() {
        val form = RouterSettings(kind = RouterKind.OPENWRT, host = "  ", username = " ", wifiSSID = " Travel ").cleaned()
        assertEquals(Triple("192.168.1.1", "root", "Travel"), Triple(form.host, form.username, form.wifiSSID))
        val saved = RouterSettings(host = "192.168.8.1", adminPassword = "admin")
        // A host differing only by spaces, or a new username, does not start over.
        assertFalse(saved.copy(host = " 192.168.8.1 ", username = "admin").startsOverFrom(saved))
        // A new router kind always starts over.
        assertTrue(saved.copy(kind = RouterKind.ASUS).startsOverFrom(saved))
        // A new host does not start over when the earlier settings have an empty admin password.
        assertFalse(saved.copy(host = "10.0.0.1").startsOverFrom(saved.copy(adminPassword = "")))
    }
}
