package com.evdevik.routersync.windows

import com.evdevik.routersync.core.GoogleAuth
import com.evdevik.routersync.core.GoogleUnreachableError
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.SecretStore
import com.evdevik.routersync.core.get
import com.evdevik.routersync.core.googleURL
import com.evdevik.routersync.core.int
import com.evdevik.routersync.core.str
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * Google sign-in for the Windows app: an OAuth installed-app flow.
 *
 * You sign in in the system browser and Google redirects back to a one-shot
 * loopback server this starts on 127.0.0.1. We trade the code (PKCE) for tokens,
 * keep the refresh token in the secret store, and hand out the short-lived
 * access token.
 *
 * The OAuth client ID/secret are read from the bundled `google-oauth.properties`
 * resource.
 */
class WindowsGoogleAuth private constructor(
    private val secrets: SecretStore,
    private val client: Pair<String, String>?, // (id, secret)
    private val post: (String, Map<String, String>) -> String?,
    private val open: (String) -> Unit,
) : GoogleAuth {

    /**
     * These are written from IO-dispatched calls and read by later ones.
     */
    @Volatile private var access: String? = null
    @Volatile private var expires = 0L

    /** [open] shows the consent page: the system browser, unless a test follows it itself. */
    constructor(secrets: SecretStore, open: (String) -> Unit = WindowsShell::open) : this(secrets, bundledClient(), ::httpPost, open)

    override val isAvailable: Boolean get() = client != null

    override suspend fun token(interactive: Boolean, refresh: Boolean): String? =
        withContext(Dispatchers.IO) {
            if (client == null) return@withContext null

            // The cached token is returned only while it is still within its expiry. refresh =
            // true always skips it.
            if (!refresh) access?.let { a -> if (System.currentTimeMillis() < expires) return@withContext a }

            secrets.string("google.refresh")?.let { refreshToken ->
                exchange(
                    mapOf(
                        "grant_type" to "refresh_token",
                        "refresh_token" to refreshToken,
                    )
                )?.let { a ->
                    return@withContext a
                }
            }

            // Callers that may not open a browser get null here.
            if (!interactive) return@withContext null
            signInInBrowser()
        }

    /** The installed-app flow: start a loopback listener, open the browser, trade the code. */
    private suspend fun signInInBrowser(): String? {
        val (id, _) = client ?: return null

        // 48 random bytes give a 64-char base64url verifier, inside PKCE's 43–128 range. The
        // challenge is its SHA-256, matching "S256".
        val verifier = randomText(48)
        val challenge =
            Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
            )
        val state = randomText(16)
        val code = CompletableDeferred<String?>()

        // Port 0 lets the OS pick a free loopback port. The real port is only known after binding.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val q =
                exchange.requestURI.rawQuery.orEmpty()
                    .split("&").filter { it.contains("=") }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            // A callback without the state sent in the auth URL is refused. Only the first request
            // completes `code`, because complete() on an already completed deferred has no effect.
            val ok = q["state"] == state && q["code"] != null
            val page =
                "<!doctype html><meta charset=\"utf-8\"><title>RouterSync</title>" +
                    "<body style=\"font:16px system-ui;margin:3em;color:#0e1a2d\">" +
                    (if (ok) L("RouterSync è collegato a Google Drive. Puoi chiudere questa scheda.", "RouterSync is connected to Google Drive. You can close this tab.") else L("Accesso a Google non riuscito. Torna a RouterSync e riprova.", "Google sign-in didn't work. Go back to RouterSync and try again.")) +
                    "</body>"
            val bytes = page.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // The content length is the UTF-8 byte count, not the character count, because the
            // Italian text has accented letters.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            code.complete(if (ok) q["code"] else null)
        }
        server.start()
        // The token exchange must send this exact redirect_uri again, so it is built once and
        // reused.
        val redirect = "http://127.0.0.1:${server.address.port}"

        try { // the loopback listener is one-shot: stop it on every exit path (open/await/exchange can throw)
            val url =
                googleURL("https://accounts.google.com/o/oauth2/v2/auth") + "?" +
                    form(
                        mapOf(
                            "client_id" to id,
                            "redirect_uri" to redirect,
                            "response_type" to "code",
                            "scope" to "https://www.googleapis.com/auth/drive.appdata",
                            "code_challenge" to challenge,
                            "code_challenge_method" to "S256",
                            "state" to state,
                            "access_type" to "offline",
                            "prompt" to "consent",
                        )
                    )
            open(url)

            // Wait at most 5 minutes (300,000 ms). On timeout this returns null, and finally still
            // stops the listener.
            val codeValue = withTimeoutOrNull(5 * 60_000L) { code.await() } ?: return null
            return exchange(
                mapOf(
                    "grant_type" to "authorization_code",
                    "code" to codeValue,
                    "redirect_uri" to redirect,
                    "code_verifier" to verifier,
                )
            )
        } finally {
            server.stop(0)
        }
    }

    /** POST to the token endpoint; returns the access token on success. */
    private fun exchange(fields: Map<String, String>): String? {
        val (id, secret) = client ?: return null
        // A transport fault is reported as GoogleUnreachableError.
        val body =
            try {
                post(
                    googleURL("https://oauth2.googleapis.com/token"),
                    fields + mapOf("client_id" to id, "client_secret" to secret),
                )
            } catch (_: IOException) {
                throw GoogleUnreachableError()
            } ?: return null // no response body
        val json = runCatching { Json.parseToJsonElement(body) }.getOrNull()
        val access = json["access_token"]?.str
        if (access == null) {
            // Only a revoked grant (invalid_grant) forgets the refresh token; any other
            // failure keeps the user signed in.
            if (fields["grant_type"] == "refresh_token") {
                if (forgetsRefreshToken(json["error"]?.str)) {
                    // Dropping the refresh token, and the access token it gave, makes token() fall
                    // through to interactive sign-in, or to null when not interactive.
                    secrets.set("google.refresh", null)
                    this.access = null
                } else {
                    // A failed refresh that is not invalid_grant throws here, so the stored
                    // refresh token is kept and token() never falls through to the browser.
                    throw GoogleUnreachableError()
                }
            }
            return null
        }
        // A refresh token is stored only when the response carries one. Otherwise the existing one
        // stays.
        json["refresh_token"]?.str?.let { secrets.set("google.refresh", it) }
        this.access = access
        // Keep a 60 s margin before the real expiry. For example, expires_in 3600 gives now +
        // (3600 − 60) × 1000 = now + 3,540,000 ms. A missing expires_in counts as 3600.
        this.expires = System.currentTimeMillis() + ((json["expires_in"]?.int ?: 3600) - 60) * 1000L
        return access
    }

    private fun randomText(bytes: Int): String {
        val b = ByteArray(bytes).also { SecureRandom().nextBytes(it) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    companion object {
        private fun bundledClient(): Pair<String, String>? {
            val stream =
                WindowsGoogleAuth::class.java.classLoader
                    .getResourceAsStream("google-oauth.properties") ?: return null
            return stream.use { s ->
                val props = Properties()
                props.load(s)
                // A blank or missing client_id yields no client, so isAvailable is false. A
                // missing secret becomes "".
                val id = props.getProperty("client_id")?.takeIf { it.isNotBlank() } ?: return@use null
                id to (props.getProperty("client_secret") ?: "")
            }
        }

        private fun httpPost(url: String, fields: Map<String, String>): String? {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"; conn.doOutput = true
                conn.connectTimeout = 15_000; conn.readTimeout = 15_000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(form(fields).toByteArray()) }
                // Non-2xx replies are read from errorStream, so the JSON error body (such as
                // invalid_grant) reaches exchange(). A missing stream gives null.
                val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                return stream?.use { it.readBytes().decodeToString() }
            } finally {
                conn.disconnect()
            }
        }

        /**
         * Only values are URL-encoded; keys are used as given.
         */
        fun form(fields: Map<String, String>): String =
            fields.entries.joinToString("&") {
                "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
            }

        /**
         * Whether a token-endpoint error revokes the refresh token (so it must be
         * dropped and the user signed out). Only `invalid_grant` does.
         */
        fun forgetsRefreshToken(error: String?): Boolean = error == "invalid_grant"
    }
}
