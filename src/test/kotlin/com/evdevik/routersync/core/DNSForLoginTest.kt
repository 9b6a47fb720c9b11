/*
 * Tests DNSForLogin, which turns a saved DNS config into a relaxed one for a login page and then
 * back again. `relaxed` sets mode to "auto" and turns off override_vpn, rebind_protection and
 * force_dns. It returns null when the input is not an object or is already relaxed. `restoring`
 * takes mode and those switches from the saved config and leaves every other field as the current
 * config has it.
 */
package com.evdevik.routersync.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DNSForLoginTest {
    private fun json(text: String) = routerJson.parseToJsonElement(text)

    @Test
    fun `relaxes the DNS for a login page and restores it`() {
        val saved = json("""{"mode":"manual","override_vpn":true,"rebind_protection":true,"force_dns":false,"servers":["1.1.1.1"]}""")
        val relaxed = DNSForLogin.relaxed(saved)!!
        assertEquals("auto", relaxed["mode"].str)
        assertEquals(listOf(false, false, false), listOf("override_vpn", "rebind_protection", "force_dns").map { relaxed[it].bool })
        // Running `relaxed` again on its own output returns null, so a caller can tell there is
        // nothing to change.
        assertNull(DNSForLogin.relaxed(relaxed), "already relaxed")
        assertFalse(DNSForLogin.matches(saved, relaxed))

        val current = json("""{"mode":"auto","override_vpn":false,"rebind_protection":false,"force_dns":false,"servers":["9.9.9.9"]}""")
        // `current` has different servers from `saved`; the restore must not overwrite them.
        val restored = DNSForLogin.restoring(saved, current)
        assertTrue(DNSForLogin.matches(saved, restored))
        assertEquals("9.9.9.9", restored["servers"].array!![0].str, "fields other than mode and switches keep the current value")
    }

    @Test
    fun `a config that is no object is not relaxed`() {
        assertNull(DNSForLogin.relaxed(json("[1,2]")))
        // An empty object reads as already relaxed, so no change is proposed.
        assertNull(DNSForLogin.relaxed(json("{}")), "missing fields read as relaxed")
    }
}
