/*
 * Tests the routerJson parsers of RepeaterStatus, ScannedNetwork and SavedNetwork. Each test feeds
 * a small JSON object and checks how missing, empty or unknown fields are defaulted or turned into
 * null.
 */
package com.evdevik.routersync.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The parsers of the router's status, scan and saved-network answers. */
class RouterJsonTest {
    private fun json(text: String) = routerJson.parseToJsonElement(text)

    @Test
    fun `repeater status`() {
        // State 2 maps to Connected, and the IP loses its "/24" prefix length.
        val status = RepeaterStatus.fromJson(json("""{"state":2,"ssid":"Hotel","signal":-60,"ipv4":{"ip":"10.0.0.5/24","gateway":"10.0.0.1"}}"""))
        assertEquals(RepeaterStatus.State.Connected, status.state)
        assertEquals("10.0.0.5", status.ipAddress)
        assertEquals(true, status.isConnected)
        val empty = RepeaterStatus.fromJson(json("""{"ssid":""}"""))
        assertEquals(RepeaterStatus.State.Idle, empty.state)
        // No state reads as Idle, and an empty SSID becomes null.
        assertNull(empty.ssid)
        // An unrecognised state number is kept inside Unknown rather than rejected.
        assertEquals(RepeaterStatus.State.Unknown(9), RepeaterStatus.fromJson(json("""{"state":9}""")).state)
    }

    @Test
    fun `scanned networks`() {
        val open = ScannedNetwork.fromJson(json("""{"ssid":"Cafe","signal":-50,"band":"2G","encryption":{"enabled":false}}"""))!!
        // "2G" maps to GHZ24, and encryption disabled reads as open.
        assertEquals(ScannedNetwork("Cafe", encrypted = false, signal = -50, band = WiFiBand.GHZ24), open)
        val bare = ScannedNetwork.fromJson(json("""{"ssid":"Hotel","freq":5180}"""))!!
        // With no encryption field the network counts as encrypted, no signal gives -100, and a
        // frequency of 5180 gives GHZ5.
        assertEquals(true, bare.encrypted, "no encryption reported reads as encrypted")
        assertEquals(-100, bare.signal)
        assertEquals(WiFiBand.GHZ5, bare.band)
        // An empty SSID gives no network at all.
        assertNull(ScannedNetwork.fromJson(json("""{"ssid":""}""")))
    }

    @Test
    fun `saved networks`() {
        assertEquals(SavedNetwork("Hotel", "pw"), SavedNetwork.fromJson(json("""{"ssid":"Hotel","key":"pw"}""")))
        // An empty key is read as no key.
        assertEquals(SavedNetwork("Cafe", null), SavedNetwork.fromJson(json("""{"ssid":"Cafe","key":""}""")))
        // Without an SSID there is no saved network.
        assertNull(SavedNetwork.fromJson(json("""{"key":"pw"}""")))
    }
}
