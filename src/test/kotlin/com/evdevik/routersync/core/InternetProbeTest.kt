/*
 * Tests InternetProbe.check without a network. Its `open` function is replaced by one that returns
 * an Answer with a fixed code, Location header and body. The tests check how each kind of reply
 * maps to Online, to LoginRequired with or without a URL, and to Offline when opening throws.
 */
package com.evdevik.routersync.core

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest

/** InternetProbe.check reads the answer that its `open` parameter hands it. */
class InternetProbeTest {
    /**
     * Overrides only what `check` reads. The error stream returns the same body, so non-2xx
     * replies can be read too.
     */
    private class Answer(url: URL, val code: Int, val location: String?, val body: String) : HttpURLConnection(url) {
        override fun getResponseCode() = code
        override fun getHeaderField(name: String?) = if (name == "Location") location else null
        override fun getInputStream(): InputStream = ByteArrayInputStream(body.toByteArray())
        override fun getErrorStream(): InputStream = getInputStream()
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }

    private suspend fun check(code: Int, location: String? = null, body: String = "") =
        InternetProbe.check(open = { Answer(it, code, location, body) })

    @Test
    fun `classifies the probe's answers`() = runTest {
        assertEquals(InternetCheck.Online, check(200, body = "<HTML><BODY>Success</BODY></HTML>"))
        // An http redirect target is kept as the login URL.
        assertEquals(InternetCheck.LoginRequired("http://portal.example/login"), check(302, "http://portal.example/login"))
        // A redirect whose target is not an http URL still means a login is needed, but its URL is
        // dropped.
        assertEquals(InternetCheck.LoginRequired(null), check(302, "javascript:alert(1)"))
        // A 200 reply whose body differs from the success page counts as a login page.
        assertEquals(InternetCheck.LoginRequired(null), check(200, body = "<html>Welcome, sign in</html>"))
        // Status 511 counts as needing a login, even with an empty body.
        assertEquals(InternetCheck.LoginRequired(null), check(511))
    }

    @Test
    fun `a failure to connect is offline`() = runTest {
        // An IOException from `open` reads as Offline, not as a failure.
        assertEquals(InternetCheck.Offline, InternetProbe.check(open = { throw IOException("no route") }))
    }
}
