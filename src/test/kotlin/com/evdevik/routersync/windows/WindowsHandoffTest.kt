/*
 * Runs RouterSyncModel end to end over the real WindowsWiFi class, which reads a radio file named
 * by the WLANAPI_STANDIN environment variable, and over a StubRouter speaking the OpenWrt kind.
 * The test writes that file first, with two networks in range, one saved profile and the network
 * the PC is connected to, then refreshes the model and hands off the current network. The checks
 * that follow cover the success result, the network the PC ends on, and the SSID the router now
 * reports.
 */
package com.evdevik.routersync.windows

import com.evdevik.routersync.core.RouterKind
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.core.RouterSyncModel.Phase
import com.evdevik.routersync.core.StubRouter
import com.evdevik.routersync.core.testStore
import com.evdevik.routersync.core.travelRouter
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

/** The model over WindowsWiFi (on the wlanapi stand-in) hands the PC's network to the stand-in router. */
class WindowsHandoffTest {
    @Test
    fun `joins the router's Wi-Fi and hands it the network the PC was on, with its saved password`() =
        StubRouter("openwrt").use { stub ->
            File(System.getenv("WLANAPI_STANDIN")).writeText(
                "network\tHotel Roma\tWPA2PSK\troma2024\t80\t36\n" +
                    "network\tTravel\tWPA2PSK\ttravel-pw\t90\t6\n" +
                    "profile\tHotel Roma\tWPA2PSK\troma2024\n" +
                    "current\tHotel Roma\n",
            )
            val wifi = WindowsWiFi()
            // OpenWrt signs in in the clear, so the PC first joins the router's Wi-Fi "Travel".
            val router = travelRouter.copy(kind = RouterKind.OPENWRT, host = stub.host)
            // An empty sleep lets any waits in the model's sequence return at once.
            val model = RouterSyncModel(wifi, testStore(router), sleep = {})
            runBlocking {
                // refresh reads the PC's current network, which becomes the candidate to hand off.
                model.refresh()
                assertEquals("Hotel Roma", model.current.candidateSSID)
                // The prompt fails the test if it is ever called, so the password has to come from
                // the profile Windows has saved.
                model.handOffCurrentNetwork { error("Windows knows the password of “$it”") }

                val result = assertIs<Phase.Succeeded>(model.current.phase).result
                assertEquals("Hotel Roma" to "roma2024", result.ssid to result.usedPassword)
                // After the handoff the PC stays joined to the router's own Wi-Fi network, as the
                // assertion expects.
                assertEquals("Travel", wifi.currentSSID())
                assertEquals("Hotel Roma", assertIs<RouterSyncModel.RouterState.Status>(model.current.router).status.ssid)
            }
        }
}
