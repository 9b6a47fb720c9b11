package com.evdevik.routersync.ui

import com.evdevik.routersync.core.CurrentNetwork
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.HandoffTarget
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.core.StubRouter
import com.evdevik.routersync.core.TestWiFi
import com.evdevik.routersync.core.testStore
import com.evdevik.routersync.core.travelRouter
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The nearby-networks picker, scanning through the model against the stand-in GL.iNet router. */
class NearbyPickerTest {
    /** The model on a device on [onWiFi], whose joins don't take, with the router at [host]. */
    private fun model(host: String, onWiFi: String = "Travel") = RouterSyncModel(
        TestWiFi(CurrentNetwork(onWiFi, CurrentNetwork.Security.SECURED)).apply { joinWorks = false },
        testStore(travelRouter.copy(host = host)),
        sleep = {},
    )

    @Test
    fun `lists the router's scan, prefills a remembered password and hands back the chosen target`() = StubRouter("glinet").use { stub ->
        runTest {
            val model = model(stub.host)
            model.refreshNetwork()
            model.store.remember("roma2024", "Hotel Roma")
            val picker = NearbyPicker(model.store::rememberedPassword)
            picker.load(model, DevicePlatform.WINDOWS)

            val found = assertIs<NearbyLoad.Found>(picker.load).networks
            assertTrue(listOf("Hotel Roma", "Hotel Roma Ospiti", "Caffè Centrale").all { ssid -> found.any { it.ssid == ssid } })
            assertFalse(picker.load.isBusy)

            picker.choose(found.first { it.ssid == "Hotel Roma" })
            assertEquals("roma2024", picker.password)
            assertEquals(HandoffTarget("Hotel Roma", "roma2024", CurrentNetwork.Security.SECURED), picker.target)

            // A secured network without a password is no target; an open one needs none.
            picker.choose(found.first { it.ssid == "Caffè Centrale" })
            assertEquals("", picker.password)
            assertNull(picker.target)
            picker.choose(found.first { it.ssid == "Hotel Roma Ospiti" })
            assertEquals(HandoffTarget("Hotel Roma Ospiti", null, CurrentNetwork.Security.OPEN), picker.target)
        }
    }

    @Test
    fun `takes a typed-in hidden network, and back clears it`() {
        val picker = NearbyPicker { null }
        picker.typeIn()
        assertNull(picker.target)
        picker.typedName = " Hidden "
        picker.password = "secret"
        assertEquals(HandoffTarget("Hidden", "secret", CurrentNetwork.Security.SECURED), picker.target)
        picker.back()
        assertFalse(picker.typing)
        assertNull(picker.target)
    }

    @Test
    fun `a router out of reach is a problem met on the way, with the advice for the device`() = runTest {
        // Nothing listens on port 1, and the device is off the router's Wi-Fi and stays off it.
        val off = model("127.0.0.1:1", onWiFi = "Hotel Roma")
        val picker = NearbyPicker { null }
        picker.load(off, DevicePlatform.WINDOWS)
        val problem = assertIs<NearbyLoad.Problem>(picker.load)
        assertFalse(problem.reachedRouter)

        // On the router's Wi-Fi but unanswered, the advice is about a VPN or the address.
        val on = model("127.0.0.1:1")
        on.refreshNetwork()
        picker.load(on, DevicePlatform.WINDOWS)
        val silent = assertIs<NearbyLoad.Problem>(picker.load)
        assertEquals(
            "You're on the router's Wi-Fi, but it isn't responding at 127.0.0.1:1. If this PC has a VPN on, turn it off; " +
                "otherwise check the router's address in RouterSync's settings.",
            silent.message,
        )
        assertFalse(silent.reachedRouter)
    }
}
