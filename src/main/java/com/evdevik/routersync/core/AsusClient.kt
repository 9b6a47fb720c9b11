package com.evdevik.routersync.core

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Driver for ASUS routers (the Go travel series) through their web interface.
 *
 * Sign-in is a form post to `login.cgi` with `login_authorization` = base64 of `user:password`;
 * the router answers with an `asus_token`, sent back as a cookie on every later request. Reads go
 * through `appGet.cgi` hooks (`nvram_get(name)`), changes through `applyapp.cgi` with
 * `action_mode=apply` and the service to restart. The upstream is the router's wireless client
 * (`wlc_*`): the router keeps one such network, and joining another restarts it.
 */
class AsusClient(
    private val host: String,
    private val username: String,
    private val password: String,
    private val transport: HttpTransport,
) : RouterDriver {

    override val displayHost: String = host.trim().ifEmpty { RouterKind.ASUS.defaultHost }

    /** The session's token; null until signed in, and again once the router has dropped it. */
    @Volatile
    private var token: String? = null

    /** The band of each network the last scan saw, strongest entry first, for [connect]. */
    @Volatile
    private var bands: Map<String, WiFiBand?> = emptyMap()

    // Applying the new upstream restarts the router's services, which takes it a minute or two.
    override val restartsToApply: Boolean get() = true
    override val handoffTimeout: Double get() = 180.0

    override suspend fun isReachable(timeoutSeconds: Double): Boolean = try {
        transport.send(HttpRequest("GET", url("/Main_Login.asp"), HEADERS, timeoutSeconds = timeoutSeconds))
        true
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        false
    }

    override suspend fun login() {
        token = null
        val auth = Base64.getEncoder().encodeToString("$username:$password".toByteArray())
        val reply = send("POST", "/login.cgi", listOf("login_authorization" to auth))
        val json = parseJson(reply.body)
        token = json["asus_token"].str?.takeIf { it.isNotEmpty() }
            ?: reply.header("Set-Cookie")?.let { Regex("asus_token=([^;,\\s]+)").find(it)?.groupValues?.get(1) }
        if (token != null) return
        throw when (json["error_status"].int) {
            3 -> RouterSyncError.WrongRouterPassword
            // 7: too many wrong tries, wait; 11: locked until the router is reset.
            7, 11 -> RouterSyncError.RouterLocked
            10 -> RouterSyncError.AsusCaptcha
            else -> RouterSyncError.BadResponse("login.cgi: HTTP ${reply.status} ${reply.text.take(120)}")
        }
    }

    override suspend fun repeaterStatus(): RepeaterStatus {
        val nv = nvram("wlc_ssid", "wlc_state", "wlc_sbstate", "wan0_ipaddr")
        val ssid = nv["wlc_ssid"].str?.takeIf { it.isNotEmpty() } ?: return RepeaterStatus(RepeaterStatus.State.Idle)
        val state = when (val code = nv["wlc_state"].int) {
            0 -> RepeaterStatus.State.Initializing
            1 -> RepeaterStatus.State.Connecting
            2 -> RepeaterStatus.State.Connected
            // Stopped: by hand it is idle; for no signal or a refused key it failed.
            3 -> if (nv["wlc_sbstate"].int == 3) RepeaterStatus.State.Idle else RepeaterStatus.State.Failed
            null -> RepeaterStatus.State.Idle
            else -> RepeaterStatus.State.Unknown(code)
        }
        val ip = nv["wan0_ipaddr"].str?.takeIf { state == RepeaterStatus.State.Connected && it.isNotEmpty() && it != "0.0.0.0" }
        return RepeaterStatus(state, ssid, ip)
    }

    /** A site survey: start it, wait until the router has scanned both bands, then read its list. */
    override suspend fun scan(): List<ScannedNetwork> {
        apply(listOf("rc_service" to "restart_wlcscan"))
        for (i in 0 until 20) {
            // 3: finished, 4: stopped.
            if ((nvram("wlc_scan_state")["wlc_scan_state"].int ?: 0) >= 3) break
            delay(1000)
        }
        val text = signedIn("GET", "/apscan.asp", emptyList()).text
        val list = text.lineSequence().firstOrNull { it.trimStart().startsWith("aplist") }
            ?.substringAfter('=')?.trim()?.removeSuffix(";")?.removeSuffix("[0]")
        val rows = parseJson((list ?: "[]").toByteArray()).array?.firstOrNull().array ?: emptyList()
        // A row: band, SSID (URI-encoded), channel, authentication, encryption, signal in percent, BSSID.
        val found = rows.mapNotNull { row ->
            val cells = row.array ?: return@mapNotNull null
            val ssid = cells.getOrNull(1).str?.let { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
                ?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val open = cells.getOrNull(3).str == "Open System" && cells.getOrNull(4).str == "NONE"
            // Percent to dBm, as 100 % ≈ -50 dBm and 0 % ≈ -100 dBm.
            val signal = (cells.getOrNull(5).int ?: 0) / 2 - 100
            ScannedNetwork(ssid, !open, signal, band = WiFiBand.of(cells.getOrNull(0).str, cells.getOrNull(2).int))
        }
        bands = found.sortedByDescending { it.signal }.groupBy { it.ssid }.mapValues { it.value.first().band }
        return found
    }

    /** The router keeps one upstream network, with its key. */
    override suspend fun savedNetworks(): List<SavedNetwork> {
        val nv = nvram("wlc_ssid", "wlc_wpa_psk")
        val ssid = nv["wlc_ssid"].str?.takeIf { it.isNotEmpty() } ?: return emptyList()
        return listOf(SavedNetwork(ssid, nv["wlc_wpa_psk"].str?.takeIf { it.isNotEmpty() }))
    }

    /** Makes the network the router's upstream (wireless ISP mode); the router restarts to apply it. */
    override suspend fun connect(ssid: String, key: String?, manual: Boolean, clonedMAC: String?) {
        // A network the scan did not see goes on 2.4 GHz, which every upstream offers.
        val band = if (bands[ssid] == WiFiBand.GHZ24 || bands[ssid] == null) "0" else "1"
        apply(
            listOf(
                "rc_service" to "restart_all", "sw_mode" to "4", "wlc_band" to band, "wlc_ssid" to ssid,
                "wlc_auth_mode" to if (key == null) "open" else "psk2", "wlc_crypto" to if (key == null) "" else "aes",
                "wlc_wep" to "0", "wlc_wpa_psk" to (key ?: ""),
            ),
        )
    }

    override suspend fun removeSaved(ssid: String) {
        if (savedNetworks().none { it.ssid == ssid }) return
        apply(listOf("rc_service" to "restart_wireless", "wlc_ssid" to "", "wlc_wpa_psk" to ""))
    }

    private suspend fun nvram(vararg names: String) =
        parseJson(signedIn("POST", "/appGet.cgi", listOf("hook" to names.joinToString(";") { "nvram_get($it)" })).body)

    private suspend fun apply(form: List<Pair<String, String>>) {
        signedIn("POST", "/applyapp.cgi", listOf("action_mode" to "apply") + form)
    }

    /** Signs in first when there is no session, and once more when the router has dropped it. */
    private suspend fun signedIn(method: String, path: String, form: List<Pair<String, String>>): HttpResponse {
        if (token == null) login()
        var reply = send(method, path, form)
        // An expired token brings back the sign-in page, or error 2 from the app interface.
        if (reply.status == 401 || parseJson(reply.body)["error_status"].int == 2 || "Main_Login.asp" in reply.text) {
            login()
            reply = send(method, path, form)
        }
        if (reply.status !in 200..299) throw RouterSyncError.BadResponse("HTTP ${reply.status}")
        return reply
    }

    private suspend fun send(method: String, path: String, form: List<Pair<String, String>>): HttpResponse {
        val body = form.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        val headers = HEADERS + ("Content-Type" to "application/x-www-form-urlencoded") +
            (token?.let { mapOf("Cookie" to "asus_token=$it") } ?: emptyMap())
        return transport.send(HttpRequest(method, url(path), headers, body.takeIf { method == "POST" }?.toByteArray()))
    }

    private fun url(path: String) = HttpEndpoint.url(host, path, RouterKind.ASUS.defaultHost)

    private companion object {
        // The router hands its token to the app interface, which it knows by this agent.
        val HEADERS = mapOf("User-Agent" to "asusrouter-Android-DUTUtil-1.0.0.245")
    }
}
