package com.evdevik.routersync.core

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks internet reachability via Apple's captive-portal probe endpoint. */
object InternetProbe {
    private val WEB_SCHEMES = setOf("http", "https")

    /**
     * Probe `captive.apple.com/hotspot-detect.html`, which is the same endpoint
     * iOS/macOS use to detect captive portals. We inspect the response directly
     * (without following redirects) for an explicit login redirect.
     */
    suspend fun check(
        timeoutMillis: Int = 4_000,
        open: (URL) -> HttpURLConnection = { url ->
            (url.openConnection() as HttpURLConnection)
        },
    ): InternetCheck = withContext(Dispatchers.IO) {
        try {
            val conn = open(URI("http://captive.apple.com/hotspot-detect.html").toURL())
            // Redirects are not followed so that a portal's 3xx status and its Location header
            // reach interpret; following them would return the portal's own page instead.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = timeoutMillis
            conn.readTimeout = timeoutMillis
            try {
                val code = conn.responseCode
                // A failed body read becomes an empty body, so a 200 without the success marker
                // still classifies as LoginRequired(null), not Offline.
                val body = runCatching {
                    (if (code >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() }
                }.getOrNull() ?: ByteArray(0)
                interpret(code, conn.getHeaderField("Location"), body)
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Any failure to connect, resolve or read, including a timeout, reports Offline.
            InternetCheck.Offline
        }
    }

    /** Pure classifier from a captive-portal response. */
    @JvmStatic
    fun interpret(status: Int, location: String?, body: ByteArray): InternetCheck = when {
        // Captive portals answer with a 3xx bounce to their login page.
        status in 300..399 ->
            InternetCheck.LoginRequired(
                location?.takeIf {
                    // Only an http or https Location is kept; a malformed URI or other scheme
                    // yields a null login URL.
                    runCatching { URI(it).scheme?.lowercase() in WEB_SCHEMES }.getOrDefault(false)
                }
            )
        // Apple's probe returns this exact document when the internet is open.
        status == 200 && String(body, Charsets.UTF_8)
            .contains("<BODY>Success</BODY>", ignoreCase = true) -> InternetCheck.Online
        else -> InternetCheck.LoginRequired(null)
    }
}
