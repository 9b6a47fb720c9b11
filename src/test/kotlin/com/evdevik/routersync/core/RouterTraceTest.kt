/*
 * Checks RouterTrace. redact masks secret values in JSON, form bodies and UCI writes and replaces
 * session tokens. A report keeps a bounded tail of recorded lines under a fixed header.
 */
package com.evdevik.routersync.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RouterTraceTest {
    @Test
    fun `masks secrets in JSON, form bodies and UCI writes`() {
        val json = RouterTrace.redact("""{"params":{"password":"hunter2","ssid":"Hotel","sid":"abc"},"id":1}""")
        // The expected output also has its keys in sorted order, so this comparison depends on
        // that ordering.
        assertEquals("""{"id":1,"params":{"password":"•••","sid":"•••","ssid":"Hotel"}}""", json)
        // A key named after the network is still a key.
        assertEquals("""{"ssid":"Hotel","ssid_key":"•••"}""", RouterTrace.redact("""{"ssid":"Hotel","ssid_key":"roma2024"}"""))

        val form = RouterTrace.redact("login_authorization=dXNlcjpwdw%3D%3D&next_page=index.asp&%70sk=x")
        assertEquals("login_authorization=•••&next_page=index.asp&%70sk=•••", form)

        val uci = RouterTrace.redact("""{"option":"key","value":"wifi-pass","section":"wwan"}""")
        assertFalse("wifi-pass" in uci)

        val session = RouterTrace.redact("ubus 0123456789abcdef0123456789abcdef ok")
        assertEquals("ubus <session> ok", session)
    }

    @Test
    fun `a report keeps only the last entries, oldest first`() {
        val trace = RouterTrace()
        repeat(85) { trace.record("line $it", atMillis = 1_000L * it) }
        val report = trace.report(listOf("Router: test")).lines()
        assertEquals(listOf("RouterSync router report", "Router: test", ""), report.take(3))
        assertTrue(report[3].endsWith("line 5"))
        assertEquals(80, report.size - 3)
    }
}
