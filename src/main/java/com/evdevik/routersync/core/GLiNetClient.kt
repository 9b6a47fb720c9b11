package com.evdevik.routersync.core

import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.apache.commons.codec.digest.Crypt

/**
 * Driver for GL.iNet routers with firmware 4: JSON-RPC 2.0 posted to `/rpc`. Signing in takes a
 * `challenge` (algorithm, salt, nonce and hash method), then `login` with the hash of
 * "username:crypt(password):nonce"; every other request is `call [sid, service, procedure, payload]`.
 *
 * It signs in on the first call that needs it and again when the router has dropped the session,
 * because refresh, forget and VPN calls come without [login].
 */
class GLiNetClient(
    host: String,
    private val username: String = "root",
    private val adminPassword: String,
    private val session: RpcTransport,
) : RouterDriver {

    /** Starts as the configured host (the kind's default when blank) and follows the one that answered. */
    @Volatile
    override var displayHost: String = host.trim().ifEmpty { RouterKind.GLINET.defaultHost }
        private set

    // Saved networks, no restart to apply and no extra handoff time: RouterDriver's defaults.
    override val supportsMACClone: Boolean get() = true
    override val supportsVPN: Boolean get() = true

    @Volatile
    private var sid: String? = null
    private val signingIn = Mutex()
    private val ids = AtomicInteger()

    /** Thrown for the router's "Access denied": a dead session, or a refused sign-in. */
    private class AccessDenied(message: String) : Exception(message)

    /**
     * Any JSON answer to a challenge counts. When the configured host is one of the kind's default
     * hosts and stays silent, the others are tried, and the one that answers becomes [displayHost].
     * Never throws, except for cancellation.
     */
    override suspend fun isReachable(timeoutSeconds: Double): Boolean {
        val defaults = RouterKind.GLINET.defaultHosts
        val first = displayHost
        val candidates = listOf(first) + if (first in defaults) defaults - first else emptyList()
        for (candidate in candidates) {
            val answered = try {
                parseJson(session.post(request("challenge", credentials()), url(candidate), timeoutSeconds)) != null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (!answered) continue
            if (candidate != first) {
                displayHost = candidate
                sid = null
            }
            return true
        }
        return false
    }

    /** Signs in anew; a refusal throws [RouterSyncError.WrongRouterPassword] or [RouterSyncError.RouterLocked]. */
    override suspend fun login() {
        signingIn.withLock { sid = signIn() }
    }

    override suspend fun repeaterStatus(): RepeaterStatus = RepeaterStatus.fromJson(call("repeater", "get_status"))

    override suspend fun scan(): List<ScannedNetwork> =
        call("repeater", "scan")["res"].array.orEmpty().mapNotNull(ScannedNetwork::fromJson)

    override suspend fun savedNetworks(): List<SavedNetwork> =
        call("repeater", "get_saved_ap_list")["res"].array.orEmpty().mapNotNull(SavedNetwork::fromJson)

    /** A null key joins an open network, or a saved one with the key the router keeps. */
    override suspend fun connect(ssid: String, key: String?, manual: Boolean, clonedMAC: String?) {
        call("repeater", "connect", buildJsonObject {
            put("ssid", ssid)
            key?.let { put("key", it) }
            put("manual", manual)
            put("remember", true)
            clonedMAC?.let { put("clone_mac", it) }
        })
    }

    override suspend fun removeSaved(ssid: String) {
        call("repeater", "remove_saved_ap", buildJsonObject { put("ssid", ssid) })
    }

    /** The enabled tunnel, else the first one; null when none is set up. */
    override suspend fun vpnStatus(): VPNStatus? = tunnel()?.let(::vpn)

    /** Switches the tunnel [vpnStatus] reads and returns its state read afterwards. */
    override suspend fun setVPN(on: Boolean): VPNStatus {
        val tunnel = tunnel() ?: throw RouterSyncError.VpnUnavailable
        call("vpn-client", "set_tunnel", buildJsonObject {
            tunnel["tunnel_id"]?.let { put("tunnel_id", it) }
            put("enabled", on)
        })
        return tunnel()?.let(::vpn) ?: VPNStatus(VPNStatus.State.OFF)
    }

    /** The flat DNS config that DNSForLogin reads: mode, override_vpn, rebind_protection, force_dns. */
    override suspend fun dnsSettings(): JsonElement = call("dns", "get_config")
    override suspend fun setDNSSettings(settings: JsonElement) { call("dns", "set_config", settings) }

    /** `{res: [{band, channel, ifaces: [{name, ssid, enabled}]}]}`, as BandPlan reads it. */
    override suspend fun wifiSettings(): JsonElement = call("wifi", "get_config")
    override suspend fun setWiFiSettings(settings: JsonElement) { call("wifi", "set_config", settings) }

    /** `{res: {ifaces: [...]}}`, as BandPlan reads it. */
    override suspend fun mloSettings(): JsonElement = call("wifi", "get_mlo_config")
    override suspend fun setMLOSettings(settings: JsonElement) { call("wifi", "set_mlo_config", settings) }

    private suspend fun tunnel(): JsonElement? {
        val tunnels = call("vpn-client", "get_status")["status_list"].array.orEmpty()
        return tunnels.firstOrNull { it["enabled"].bool == true } ?: tunnels.firstOrNull()
    }

    // Status 1 is a tunnel that is up; an enabled tunnel in any other status is still connecting.
    private fun vpn(tunnel: JsonElement) = VPNStatus(
        state = when {
            tunnel["enabled"].bool != true -> VPNStatus.State.OFF
            tunnel["status"].int == 1 -> VPNStatus.State.CONNECTED
            else -> VPNStatus.State.CONNECTING
        },
        name = tunnel["name"].str?.takeIf { it.isNotEmpty() },
        address = tunnel["ipv4"].str?.takeIf { it.isNotEmpty() },
    )

    /** One call on the current session; when the router has dropped it, signs in again and repeats the call once. */
    private suspend fun call(service: String, procedure: String, payload: JsonElement = JsonObject(emptyMap())): JsonElement {
        val held = signingIn.withLock { sid ?: signIn().also { sid = it } }
        try {
            return rpc("call", params(held, service, procedure, payload))
        } catch (e: AccessDenied) {
            // The session has expired: sign in again below, unless another call already did.
        }
        val fresh = signingIn.withLock {
            sid.takeIf { it != held } ?: signIn().also { sid = it }
        }
        return try {
            rpc("call", params(fresh, service, procedure, payload))
        } catch (e: AccessDenied) {
            throw RouterSyncError.BadResponse("$service.$procedure: ${e.message}")
        }
    }

    private fun params(sid: String, service: String, procedure: String, payload: JsonElement) = buildJsonArray {
        add(JsonPrimitive(sid)); add(JsonPrimitive(service)); add(JsonPrimitive(procedure)); add(payload)
    }

    /**
     * The router keeps the password as a Unix crypt of the algorithm the challenge names (1 MD5,
     * 5 SHA-256, 6 SHA-512) with its salt; login sends the hash (by the challenge's hash method,
     * MD5 unless it names another) of "username:crypt:nonce". The nonce lives about a second.
     */
    private suspend fun signIn(): String = try {
        val challenge = rpc("challenge", credentials())
        val crypt = Crypt.crypt(adminPassword, "$${challenge["alg"].int ?: 1}$${challenge["salt"].str.orEmpty()}")
        val hash = digest(challenge["hash-method"].str, "$username:$crypt:${challenge["nonce"].str.orEmpty()}")
        val result = rpc("login", buildJsonObject { put("username", username); put("hash", hash) })
        result["sid"].str ?: throw RouterSyncError.BadResponse(L("accesso senza sessione", "sign-in without a session"))
    } catch (e: AccessDenied) {
        // The refusal names a lockout after too many wrong passwords; otherwise the password is wrong.
        throw if (e.message.orEmpty().contains("lock", ignoreCase = true)) RouterSyncError.RouterLocked
        else RouterSyncError.WrongRouterPassword
    }

    private fun digest(method: String?, text: String): String {
        val algorithm = when (method?.lowercase()) {
            "sha256" -> "SHA-256"
            "sha512" -> "SHA-512"
            else -> "MD5"
        }
        return MessageDigest.getInstance(algorithm).digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun credentials() = buildJsonObject { put("username", username) }

    /** Posts one request and returns its result; error -32000 is [AccessDenied], any other error a bad response. */
    private suspend fun rpc(method: String, params: JsonElement): JsonElement {
        val reply = parseJson(session.post(request(method, params), url(displayHost), TIMEOUT_SECONDS))
            ?: throw RouterSyncError.BadResponse(L("risposta non JSON", "not a JSON answer"))
        val error = reply["error"]
        if (!error.isNull) {
            val message = error["message"].str.orEmpty()
            if (error["code"].int == ACCESS_DENIED) throw AccessDenied(message)
            throw RouterSyncError.BadResponse("$method: ${error["code"].int} $message")
        }
        return reply["result"] ?: JsonNull
    }

    private fun request(method: String, params: JsonElement): ByteArray {
        val body = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", ids.incrementAndGet())
            put("method", method)
            put("params", params)
        }
        return routerJson.encodeToString(JsonElement.serializer(), body).encodeToByteArray()
    }

    private fun url(host: String) = HttpEndpoint.url(host, "/rpc", RouterKind.GLINET.defaultHost)

    private companion object {
        const val ACCESS_DENIED = -32000

        /** A scan on the router takes several seconds. */
        const val TIMEOUT_SECONDS = 20.0
    }
}
