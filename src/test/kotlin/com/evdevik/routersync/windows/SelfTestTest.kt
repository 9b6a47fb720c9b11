package com.evdevik.routersync.windows

import kotlin.test.Test
import kotlin.test.assertEquals

class SelfTestTest {
    @Test
    fun `off Windows the report has one line per check, with the licence check in force`() {
        val report = SelfTest.report(arrayOf("--selftest")).associate { it.substringBefore(": ") to it.substringAfter(": ") }
        assertEquals(listOf("java", "license", "licenseRefused", "version", "launchAtLogin", "packaged", "arguments"), report.keys.toList())
        assertEquals("prova@example.com", report["license"])
        assertEquals("yes", report["licenseRefused"])
        assertEquals("false", report["launchAtLogin"])
        assertEquals("--selftest", report["arguments"])
    }
}
