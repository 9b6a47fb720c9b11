/*
 * Runs the demo end to end. DemoSession.start returns a RouterSyncModel whose waits go through the
 * test's virtual `delay`. Handing off with no typed password succeeds for "Hotel Roma" and leaves
 * the model on the router's Wi-Fi, needing a hotel login at a URL that Demo.isPortal accepts.
 * `signIn` then clears that need and the internet reads as Online.
 */
package com.evdevik.routersync.core

import com.evdevik.routersync.core.RouterSyncModel.Phase
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest

class DemoSessionTest {
    @Test
    fun `the demo hands off Hotel Roma, its portal asks for a sign-in and signing in clears it`() = runTest {
        val session = DemoSession()
        // Passing `delay` makes the demo's pauses run on runTest's virtual clock, so they take no
        // real time.
        val model = session.start { delay(it) }
        // The lambda supplies no typed password, so the demo must find the password by itself.
        assertTrue(model.handOffCurrentNetwork { null })
        assertEquals("Hotel Roma", assertIs<Phase.Succeeded>(model.current.phase).result.ssid)
        assertTrue(model.current.isOnRouterWiFi)
        assertTrue(model.current.needsHotelLogin)
        assertTrue(Demo.isPortal(model.current.hotelLoginURL))
        session.signIn()
        assertFalse(model.current.needsHotelLogin)
        assertEquals(InternetCheck.Online, model.current.internet)
    }
}
