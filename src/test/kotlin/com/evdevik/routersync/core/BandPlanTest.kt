/*
 * Tests BandPlan's transforms of a router Wi-Fi config parsed with routerJson. `without24` and
 * `withoutMLO` switch interfaces off and return null when nothing would change. `restoringEnabled`
 * copies the saved enabled flags back onto a changed config, and `matches` compares two configs.
 * The `enabled` helper looks an interface up by name across every band entry under "res".
 */
package com.evdevik.routersync.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BandPlanTest {
    private fun json(text: String) = routerJson.parseToJsonElement(text)

    private val wifi = json(
        """{"res":[
            {"band":"2g","channel":6,"ifaces":[{"name":"wifi2g","ssid":"Travel","enabled":true},{"name":"guest2g","ssid":"Guest","enabled":true}]},
            {"band":"5g","channel":36,"ifaces":[{"name":"wifi5g","ssid":"Travel","enabled":true}]}]}""",
    )

    /**
     * `first` throws when no interface has that name, so a typo in a test fails loudly instead of
     * reading as false.
     */
    private fun enabled(config: kotlinx.serialization.json.JsonElement, name: String) =
        config["res"].array!!.flatMap { it["ifaces"].array!! }.first { it["name"].str == name }["enabled"].bool

    @Test
    fun `switches off 2,4 GHz networks and restores them`() {
        // Even the interface carrying the kept SSID goes off, because that SSID also exists on 5
        // GHz.
        val off = BandPlan.without24(wifi, keeping = "Travel")!!
        assertEquals(false, enabled(off, "wifi2g"), "Travel is also on 5 GHz, so it is not spared")
        assertEquals(false, enabled(off, "guest2g"))
        assertEquals(true, enabled(off, "wifi5g"))
        // A second pass has nothing left to switch off, so it returns null rather than an
        // unchanged copy.
        assertNull(BandPlan.without24(off, keeping = "Travel"), "nothing left to change")

        assertFalse(BandPlan.matches(wifi, off))
        // Only the enabled flags are taken from `wifi`; afterwards the result must match the
        // original again.
        val back = BandPlan.restoringEnabled(wifi, off)
        assertTrue(BandPlan.matches(wifi, back))
        assertEquals(true, enabled(back, "wifi2g"))
    }

    @Test
    fun `spares the router's network when it is on 2,4 GHz alone`() {
        // These interfaces have no names, and the band reads "2.4 GHz" rather than "2g"; "Travel"
        // exists only here, so `keeps` holds.
        val only24 = json("""{"res":[{"band":"2.4 GHz","ifaces":[{"ssid":"Travel","enabled":true},{"ssid":"Guest","enabled":true}]}]}""")
        assertTrue(BandPlan.keeps("Travel", only24))
        val off = BandPlan.without24(only24, keeping = "Travel")!!
        // Interface order is kept: the kept SSID stays on and the other is switched off.
        assertEquals(listOf(true, false), off["res"].array!![0]["ifaces"].array!!.map { it["enabled"].bool })
        assertEquals(listOf("Travel", "Guest"), BandPlan.ssids(only24))
    }

    @Test
    fun `switches off the MLO networks`() {
        // Here "res" is an object holding "ifaces" directly, not an array of bands.
        val mlo = json("""{"res":{"ifaces":[{"ssid":"Travel-MLO","enabled":true}]}}""")
        val off = BandPlan.withoutMLO(mlo)!!
        assertEquals(false, off["res"]["ifaces"].array!![0]["enabled"].bool)
        // Once every MLO interface is off, a further pass returns null.
        assertNull(BandPlan.withoutMLO(off))
        assertTrue(BandPlan.matches(mlo, BandPlan.restoringEnabled(mlo, off)))
    }
}
