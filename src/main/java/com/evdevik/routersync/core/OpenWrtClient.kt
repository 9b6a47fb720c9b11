package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Driver for OpenWrt with travelmate, through the JSON-RPC endpoint that LuCI uses to reach ubus
 * (`/ubus`): an rpcd session, UCI reads and writes, iwinfo scans and netifd interfaces.
 *
 * The router's upstream networks are travelmate's `uplink` sections, each with a station
 * (`wifi-iface` in mode `sta`) on the same radio that holds its key; travelmate tries the uplinks in
 * their UCI order. The VPN is the router's first WireGuard interface, brought up or down at run
 * time, so its configuration applies again after a restart.
 */
class OpenWrtClient(
    host: String,
    private val username: String,
    private val password: String,
    private val transport: RpcTransport,
) : RouterDriver {

    override val displayHost: String = host.trim().ifEmpty { RouterKind.OPENWRT.defaultHost }

    private val url = HttpEndpoint.url(host, "/ubus", RouterKind.OPENWRT.defaultHost)
    private val ids = AtomicInteger()
    private val signing = Mutex()
    @Volatile private var session: String? = null

    /** The radio each network was strongest on in the last scan, by SSID. */
    @Volatile private var seenOn: Map<String, String> = emptyMap()

    /** The network the last connect asked for, to tell its failure apart. */
    @Volatile private var asked: String? = null

    override val supportsMACClone: Boolean get() = true
    override val supportsVPN: Boolean get() = true

    /** Travelmate tries an uplink up to three times, waiting up to 30 s each (its defaults). */
    override val handoffTimeout: Double get() = 90.0

    override suspend fun isReachable(timeoutSeconds: Double): Boolean = try {
        // rpcd lets anyone ask what a session may do, so any JSON-RPC answer will do.
        rpc(NO_SESSION, "session", "access", JsonObject(emptyMap()), timeoutSeconds).containsKey("jsonrpc")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    override suspend fun login() {
        signing.withLock { signIn() }
    }

    override suspend fun repeaterStatus(): RepeaterStatus {
        val runtime = call("file", "read", args("path" to RUNTIME))["data"].str
        val info = runtime?.let { parseJson(it.encodeToByteArray()) }["data"]
        val text = info["travelmate_status"].str.orEmpty()
        // The station id reads "radio/ssid/bssid".
        val ssid = info["station_id"].str?.split('/')?.getOrNull(1)?.takeIf { it.isNotEmpty() && it != "-" }
        return when {
            text.startsWith("connected") -> {
                val wan = call("network.interface", "status", args("interface" to uplinkInterface()))
                RepeaterStatus(
                    state = if ("net ok" in text) RepeaterStatus.State.Online else RepeaterStatus.State.Connected,
                    ssid = ssid,
                    ipAddress = wan["ipv4-address"].array?.firstOrNull()["address"].str,
                )
            }
            text.startsWith("running") -> RepeaterStatus(RepeaterStatus.State.Connecting, asked)
            // Travelmate disables an uplink once it has used up its tries.
            else -> asked?.takeIf { ssid -> uplinks().any { it.value["ssid"].str == ssid && it.value["enabled"].str == "0" } }
                ?.let { RepeaterStatus(RepeaterStatus.State.Failed, it) }
                ?: RepeaterStatus(RepeaterStatus.State.Idle)
        }
    }

    override suspend fun scan(): List<ScannedNetwork> {
        val found = radios().flatMap { (radio, _) ->
            call("iwinfo", "scan", args("device" to radio), SCAN_TIMEOUT)["results"].array.orEmpty()
                .mapNotNull { entry -> ScannedNetwork.fromJson(entry)?.let { radio to it } }
        }
        seenOn = found.groupBy { it.second.ssid }.mapValues { (_, seen) -> seen.maxBy { it.second.signal }.first }
        return found.map { it.second }
    }

    override suspend fun savedNetworks(): List<SavedNetwork> {
        val stations = stations()
        return uplinks().mapNotNull { (_, uplink) ->
            val ssid = uplink["ssid"].str?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            SavedNetwork(ssid, station(stations, uplink)?.value["key"].str?.takeIf { it.isNotEmpty() })
        }
    }

    override suspend fun connect(ssid: String, key: String?, manual: Boolean, clonedMAC: String?) {
        val uplinks = uplinks()
        val uplink = uplinks.firstOrNull { it.value["ssid"].str == ssid }
        // A network out of the scan (a hidden one) is added by its name on the first radio.
        val device = uplink?.value["device"].str ?: seenOn[ssid].takeUnless { manual }
            ?: radios().firstOrNull()?.key ?: throw RouterSyncError.BadResponse("no wifi-device")
        val station = station(stations(), buildJsonObject { put("ssid", ssid); put("device", device) })
        // A saved station keeps its key when none is given.
        val credentials = if (key == null && station != null) null else buildJsonObject {
            put("encryption", if (key == null) "none" else "psk2")
            key?.let { put("key", it) }
        }
        if (station != null) {
            credentials?.let { call("uci", "set", section("wireless", station.key, it)) }
        } else {
            call("uci", "add", buildJsonObject {
                put("config", "wireless"); put("type", "wifi-iface")
                put("values", JsonObject(credentials.orEmpty() + buildJsonObject {
                    put("device", device); put("mode", "sta"); put("network", uplinkInterface())
                    put("ssid", ssid); put("disabled", "1")
                }))
            })
        }
        val values = buildJsonObject {
            put("enabled", "1")
            clonedMAC?.let { put("macaddr", it) }
        }
        val name = uplink?.key?.also { call("uci", "set", section("travelmate", it, values)) }
            ?: call("uci", "add", buildJsonObject {
                put("config", "travelmate"); put("type", "uplink")
                put("values", JsonObject(values + buildJsonObject { put("device", device); put("ssid", ssid) }))
            })["section"].str
            ?: throw RouterSyncError.BadResponse("uci add gave no section")
        // Travelmate tries its uplinks in order: this one goes first.
        call("uci", "order", buildJsonObject {
            put("config", "travelmate")
            put("sections", JsonArray((listOf(name) + uplinks.map { it.key }.filter { it != name }).map(::JsonPrimitive)))
        })
        commit("wireless", "travelmate")
        asked = ssid
        call("file", "exec", buildJsonObject {
            put("command", "/etc/init.d/travelmate")
            put("params", buildJsonArray { add(JsonPrimitive("restart")) })
        })
    }

    override suspend fun removeSaved(ssid: String) {
        val gone = uplinks().filter { it.value["ssid"].str == ssid }
        if (gone.isEmpty()) return
        val stations = stations()
        for ((_, uplink) in gone) {
            station(stations, uplink)?.let { call("uci", "delete", section("wireless", it.key)) }
        }
        for ((name, _) in gone) call("uci", "delete", section("travelmate", name))
        commit("wireless", "travelmate")
    }

    override suspend fun vpnStatus(): VPNStatus? = wireGuard()?.let { tunnel(it) }

    override suspend fun setVPN(on: Boolean): VPNStatus {
        val name = wireGuard() ?: throw RouterSyncError.VpnUnavailable
        call("network.interface", if (on) "up" else "down", args("interface" to name))
        return tunnel(name)
    }

    // ---- UCI ----

    private suspend fun sections(config: String, type: String): List<Map.Entry<String, JsonElement>> =
        call("uci", "get", args("config" to config, "type" to type))["values"].obj?.entries?.toList().orEmpty()

    private suspend fun radios() = sections("wireless", "wifi-device").sortedWith(RadiosComparator())

    private suspend fun stations() = sections("wireless", "wifi-iface")
        .filter { it.value["mode"].str == "sta" }.sortedWith(WirelessSectionsComparator())

    private suspend fun uplinks() = sections("travelmate", "uplink").sortedWith(UplinksComparator())

    /** The station that carries an uplink: same radio, same SSID. */
    private fun station(stations: List<Map.Entry<String, JsonElement>>, uplink: JsonElement) =
        stations.firstOrNull { it.value["ssid"].str == uplink["ssid"].str && it.value["device"].str == uplink["device"].str }

    /** The network travelmate brings its uplinks up on, set by its interface wizard. */
    private suspend fun uplinkInterface(): String =
        call("uci", "get", args("config" to "travelmate", "section" to "global", "option" to "trm_iface"))["value"].str
            ?: "trm_wwan"

    private suspend fun wireGuard(): String? = sections("network", "interface")
        .filter { it.value["proto"].str == "wireguard" }.sortedWith(WireGuardInterfaceComparator()).firstOrNull()?.key

    private suspend fun tunnel(name: String): VPNStatus {
        val status = call("network.interface", "status", args("interface" to name))
        val state = when {
            status["up"].bool == true -> VPNStatus.State.CONNECTED
            status["pending"].bool == true -> VPNStatus.State.CONNECTING
            else -> VPNStatus.State.OFF
        }
        return VPNStatus(state, name, status["ipv4-address"].array?.firstOrNull()["address"].str)
    }

    private suspend fun commit(vararg configs: String) {
        for (config in configs) call("uci", "commit", args("config" to config))
    }

    private fun section(config: String, name: String, values: JsonObject? = null) = buildJsonObject {
        put("config", config); put("section", name)
        values?.let { put("values", it) }
    }

    private fun args(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { it.first to JsonPrimitive(it.second) })

    // ---- ubus over JSON-RPC ----

    /**
     * Calls [method] on the ubus [path] in this driver's session, signing in first when there is
     * none and once more when the router no longer knows it (rpcd sessions expire when idle).
     * A "not found" answer reads as null.
     */
    private suspend fun call(path: String, method: String, args: JsonObject, timeout: Double = TIMEOUT): JsonElement? {
        var renewed = false
        while (true) {
            val sid = session ?: signing.withLock { session ?: signIn() }
            val reply = rpc(sid, path, method, args, timeout)
            if (reply["error"]["code"].int == ACCESS_DENIED && !renewed) {
                renewed = true
                if (session == sid) session = null
                continue
            }
            return result(reply)
        }
    }

    private suspend fun signIn(): String {
        val reply = rpc(NO_SESSION, "session", "login", args("username" to username, "password" to password), TIMEOUT)
        // rpcd answers a wrong name or password with status 6, permission denied.
        if (reply["result"].array?.firstOrNull().int == PERMISSION_DENIED) throw RouterSyncError.WrongRouterPassword
        val sid = result(reply)["ubus_rpc_session"].str ?: throw RouterSyncError.BadResponse("no ubus_rpc_session")
        session = sid
        return sid
    }

    private suspend fun rpc(sid: String, path: String, method: String, args: JsonObject, timeout: Double): JsonObject {
        val body = buildJsonObject {
            put("jsonrpc", "2.0"); put("id", ids.incrementAndGet()); put("method", "call")
            put("params", buildJsonArray { add(JsonPrimitive(sid)); add(JsonPrimitive(path)); add(JsonPrimitive(method)); add(args) })
        }
        val reply = parseJson(transport.post(body.toString().encodeToByteArray(), url, timeout))
        return reply as? JsonObject ?: throw RouterSyncError.BadResponse("ubus: not JSON-RPC")
    }

    /** The data of a reply: `result` is `[status, data]`, and only status 0 is success. */
    private fun result(reply: JsonObject): JsonElement? {
        reply["error"]?.let { throw RouterSyncError.BadResponse("ubus ${it["code"].int}: ${it["message"].str}") }
        return when (val status = reply["result"].array?.firstOrNull().int) {
            0 -> reply["result"].array?.getOrNull(1)
            NOT_FOUND -> null
            else -> throw RouterSyncError.BadResponse("ubus status $status")
        }
    }

    private companion object {
        const val NO_SESSION = "00000000000000000000000000000000"
        const val ACCESS_DENIED = -32002
        const val NOT_FOUND = 4
        const val PERMISSION_DENIED = 6
        const val TIMEOUT = 10.0
        const val SCAN_TIMEOUT = 30.0
        const val RUNTIME = "/tmp/trm_runtime.json"
    }
}
