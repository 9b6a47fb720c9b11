/*
 * Answers JSON-RPC posts from a small in-memory script instead of a network, so the rest of the
 * app can run against it unchanged. Each post waits 250 ms through the injected pause, then, under
 * one lock, parses the request, dispatches on its method (and on service.procedure for "call"),
 * and updates the saved list, status, pending join or VPN flag. The result or error is wrapped in
 * a reply that echoes the request id. Until setReachable is called, every post throws
 * SocketTimeoutException.
 */
package com.evdevik.routersync.core

import java.net.SocketTimeoutException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The fake router a demo session runs against. Only the transport is swapped: the replies
 * come from a small scripted world, with a pause before each one.
 *
 * The router changes state when the app acts: connecting to a network makes it the one in
 * use after a few status polls, and forgetting a network removes it from the saved list.
 * When the portal asks for it after a handoff, connecting also raises the sign-on portal.
 */
internal class DemoRouter(private val portal: DemoPortal,
                          private val pause: suspend (Long) -> Unit) : RpcTransport {
    /**
     * Guards every mutable field below, since both post and setReachable synchronize on it, so
     * overlapping posts never see a half-applied connect or removal.
     */
    private val lock = Any()

    /** False until [setReachable]; until then every request times out. */
    private var reachable = false

    /** Whether the demo VPN tunnel is switched on. */
    private var vpnOn = true

    private var saved = Demo.initialSaved
    /**
     * The starting status reports the first initially saved network as connected, so an empty
     * initial list would throw here at construction.
     */
    private var status: JsonElement = connected(Demo.initialSaved[0], "192.168.1.40/24", -61)

    /** A joined network waiting to take: the SSID, and polls until it becomes the one in use. */
    private var pending: Pair<String, Int>? = null

    fun setReachable() = synchronized(lock) { reachable = true }

    override suspend fun post(body: ByteArray, url: String, timeoutSeconds: Double): ByteArray {
        // The pause runs before the lock is taken, because a suspending call cannot run inside a
        // synchronized block.
        pause(250)
        return synchronized(lock) {
            if (!reachable) throw SocketTimeoutException("the demo router is out of reach")
            val request = routerJson.parseToJsonElement(body.decodeToString())
            // A missing or non-array params field becomes an empty list, so the getOrNull lookups
            // below yield null rather than throwing.
            val args = request["params"].array ?: emptyList()
            val name = request["method"].str
            val extra = when (name) {
                "login" -> result(buildJsonObject { put("sid", "demo") })
                "challenge" -> result(buildJsonObject {
                    put("salt", "demo"); put("alg", 1); put("nonce", "demo")
                    put("hash-method", "md5")
                })
                "call" -> {
                    // For "call", params position 1 is the service, 2 the procedure and 3 the
                    // payload. Missing names become empty strings, so the key turns into something
                    // like "." and falls through to notFound.
                    val service = args.getOrNull(1).str.orEmpty()
                    val procedure = args.getOrNull(2).str.orEmpty()
                    val payload = args.getOrNull(3)
                    when ("$service.$procedure") {
                        "repeater.get_saved_ap_list" ->
                            result(buildJsonObject {
                                put("res", JsonArray(saved.map { ssid ->
                                    buildJsonObject { put("ssid", ssid); put("key", "demo") }
                                }))
                            })
                        "repeater.scan" ->
                            result(buildJsonObject {
                                put("res", buildJsonArray {
                                    add(buildJsonObject {
                                        put("ssid", "Hotel Roma"); put("signal", -54)
                                        put("band", "5G"); putJsonObject("encryption") { put("enabled", true) }
                                    })
                                    add(buildJsonObject {
                                        put("ssid", "Hotel Roma Ospiti"); put("signal", -67)
                                        put("band", "2G"); putJsonObject("encryption") { put("enabled", false) }
                                    })
                                })
                            })
                        "repeater.get_status" -> {
                            pending?.let { (ssid, polls) ->
                                if (polls > 0) {
                                    pending = ssid to (polls - 1)
                                    status = buildJsonObject { put("state", 1); put("ssid", ssid) }
                                } else {
                                    pending = null
                                    status = connected(ssid, "10.20.0.37/22", -54)
                                }
                            }
                            result(status)
                        }
                        "repeater.connect" -> {
                            // A missing ssid becomes the empty string, which still becomes pending
                            // and gets saved.
                            val ssid = payload["ssid"].str ?: ""
                            pending = ssid to 3
                            // A new network is put at the front, while one already saved keeps its
                            // place, so the list never gains a duplicate.
                            if (ssid !in saved) saved = listOf(ssid) + saved
                            // The router only ever raises the portal flag. DemoSession.signIn is
                            // what lowers it again.
                            if (portal.asksAfterHandoff) portal.required = true
                            result(JsonNull)
                        }
                        "repeater.remove_saved_ap" -> {
                            // With no ssid in the payload, nothing equals null, so the saved list
                            // stays as it was.
                            val ssid = payload["ssid"].str
                            saved = saved.filterNot { it == ssid }
                            result(JsonNull)
                        }
                        "vpn-client.get_status" ->
                            result(buildJsonObject {
                                put("status_list", buildJsonArray {
                                    add(buildJsonObject {
                                        put("tunnel_id", 2001); put("name", "VPN Milano")
                                        put("enabled", vpnOn)
                                        put("status", if (vpnOn) 1 else 0)
                                        put("ipv4", if (vpnOn) "10.64.0.2" else "")
                                    })
                                })
                            })
                        "vpn-client.set_tunnel" -> {
                            // The flag changes only when the payload carries a boolean "enabled".
                            // Either way the reply names tunnel 2001.
                            val enabled = payload["enabled"].bool
                            if (enabled != null) vpnOn = enabled
                            result(buildJsonObject { put("tunnel_id", 2001) })
                        }
                        else -> notFound()
                    }
                }
                else -> notFound()
            }
            // The extra map holds exactly one entry, either "result" or "error", which is merged
            // into the envelope. The id falls back to 0 when the request has none.
            val reply = buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", request["id"] ?: JsonPrimitive(0))
                extra.forEach { (key, body) -> put(key, body) }
            }
            routerJson.encodeToString(JsonElement.serializer(), reply).encodeToByteArray()
        }
    }

    /**
     * State 2 with an ipv4 address is the connected shape. The in-progress shape built during
     * polling uses state 1 and carries only the ssid.
     */
    private fun connected(ssid: String, ip: String, signal: Int) = buildJsonObject {
        put("state", 2); put("ssid", ssid); put("signal", signal)
        putJsonObject("ipv4") { put("ip", ip) }
    }

    private fun result(value: JsonElement) = mapOf("result" to value)

    /**
     * -32601 is the JSON-RPC 2.0 code for an unknown method.
     */
    private fun notFound() = mapOf("error" to buildJsonObject {
        put("code", -32601); put("message", "Method not found")
    })
}
