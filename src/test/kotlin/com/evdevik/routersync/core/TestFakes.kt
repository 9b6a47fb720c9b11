package com.evdevik.routersync.core

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement

/** A Wi-Fi layer for tests: the network it is on, the passwords it knows, what the internet check says. */
class TestWiFi(var network: CurrentNetwork? = CurrentNetwork("Hotel", CurrentNetwork.Security.SECURED)) : WiFiPlatform {
    val passwords = mutableMapOf<String, String>()
    var internet: InternetCheck = InternetCheck.Online
    val joins = mutableListOf<String>()
    /** Whether a join lands the device on the network, and what else a join does. */
    var joinWorks = true
    var onJoin: (String) -> Unit = {}

    override suspend fun currentNetwork() = network
    override suspend fun knownPassword(ssid: String) = passwords[ssid]
    override suspend fun join(ssid: String, password: String?) {
        joins += ssid
        if (joinWorks) network = CurrentNetwork(ssid, CurrentNetwork.Security.SECURED, "5 GHz")
        onJoin(ssid)
    }
    override suspend fun checkInternet() = internet
    override suspend fun routerAddressGuess(): String? = null

    fun on(ssid: String, security: CurrentNetwork.Security = CurrentNetwork.Security.SECURED) {
        network = CurrentNetwork(ssid, security, "5 GHz")
    }
}

/**
 * A router for tests. A network it is told to join becomes connected after [pollsToJoin] status
 * reads, or failed when [keys] holds another key for it. While [refusal] is set it refuses every
 * sign-in, the implicit ones included; while [silent], status reads fail.
 */
class TestRouter(override val displayHost: String = "192.168.8.1") : RouterDriver {
    var reachable = true
    var refusal: RouterSyncError? = null
    var silent = false
    var status = RepeaterStatus(RepeaterStatus.State.Idle)
    var scanned = listOf<ScannedNetwork>()
    val saved = mutableListOf<SavedNetwork>()
    val keys = mutableMapOf<String, String>()
    var pollsToJoin = 1
    var connected: Pair<String, String?>? = null
    var manages = true
    var vpn: VPNStatus? = VPNStatus(VPNStatus.State.OFF, "VPN")
    var dns: JsonElement? = null
    var wifi: JsonElement? = null
    var mlo: JsonElement? = null
    var backup: BackupConnection? = null
    val removed = mutableListOf<String>()
    var onConnect: (String) -> Unit = {}
    /** Calls that needed a sign-in. */
    var calls = 0
    private var polls = 0

    private fun signedIn() { calls++; refusal?.let { throw it } }

    override val managesSavedNetworks get() = manages
    override val supportsVPN get() = true
    override suspend fun isReachable(timeoutSeconds: Double) = reachable
    override suspend fun login() = signedIn()
    override suspend fun repeaterStatus(): RepeaterStatus {
        signedIn()
        if (silent) throw RouterSyncError.RouterUnreachable(displayHost)
        val (ssid, key) = connected ?: return status
        status = when {
            ++polls < pollsToJoin -> RepeaterStatus(RepeaterStatus.State.Connecting, ssid)
            keys[ssid].let { it != null && it != key } -> RepeaterStatus(RepeaterStatus.State.Failed, ssid)
            else -> RepeaterStatus(RepeaterStatus.State.Connected, ssid, "10.0.0.2")
        }
        return status
    }
    override suspend fun scan(): List<ScannedNetwork> { signedIn(); return scanned }
    override suspend fun savedNetworks(): List<SavedNetwork> { signedIn(); return saved.toList() }
    override suspend fun connect(ssid: String, key: String?, manual: Boolean, clonedMAC: String?) {
        signedIn(); connected = ssid to key; polls = 0; onConnect(ssid)
    }
    override suspend fun removeSaved(ssid: String) { signedIn(); removed += ssid; saved.removeAll { it.ssid == ssid } }
    override suspend fun vpnStatus(): VPNStatus? {
        signedIn()
        // A tunnel that is connecting is up at the next read.
        vpn?.takeIf { it.state == VPNStatus.State.CONNECTING }?.let { vpn = it.copy(state = VPNStatus.State.CONNECTED) }
        return vpn
    }
    override suspend fun setVPN(on: Boolean): VPNStatus {
        signedIn()
        return VPNStatus(if (on) VPNStatus.State.CONNECTING else VPNStatus.State.OFF, "VPN").also { vpn = it }
    }
    override suspend fun backupConnection() = backup
    override suspend fun dnsSettings(): JsonElement? { signedIn(); return dns }
    override suspend fun setDNSSettings(settings: JsonElement) { signedIn(); dns = settings }
    override suspend fun wifiSettings(): JsonElement? { signedIn(); return wifi }
    override suspend fun setWiFiSettings(settings: JsonElement) { signedIn(); wifi = settings }
    override suspend fun mloSettings(): JsonElement? { signedIn(); return mlo }
    override suspend fun setMLOSettings(settings: JsonElement) { signedIn(); mlo = settings }
}

/** The router every test sets up: a GL.iNet broadcasting "Travel". */
val travelRouter = RouterSettings(name = "Travel", adminPassword = "admin", wifiSSID = "Travel", wifiPassword = "travel-pw")

/** Fast timings: one poll a second, a 20 s connect wait, 3 s of grace for a failed reading. */
val testTiming = Handoff.Timing(reachAttempts = 3, pollInterval = 1.0, connectTimeout = 20.0, failureGrace = 3.0, rejoinAfter = 4.0)

/** Sleeps on the test's virtual clock. */
val virtualSleep: suspend (Double) -> Unit = { delay((it * 1000).toLong()) }

fun testStore(router: RouterSettings? = travelRouter): SettingsStore =
    SettingsStore(MemoryKeyValueStore(), MemorySecretStore()).also { store -> router?.let { store.save(it) } }

fun testModel(
    wifi: WiFiPlatform,
    router: RouterDriver,
    store: SettingsStore = testStore(),
    verifyLicense: ((String) -> ProLicense?)? = null,
    clock: () -> Long = { System.currentTimeMillis() },
) = RouterSyncModel(wifi, store, testTiming, { router }, virtualSleep, verifyLicense, clock)

/** Licence keys signed with a key pair made here, never with the embedded one. */
object TestLicense {
    private val pair = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val publicKey: String = java.util.Base64.getEncoder().encodeToString(pair.public.encoded.takeLast(32).toByteArray())

    /** A token over any [claims]. */
    fun token(claims: String): String {
        val payload = claims.toByteArray()
        val signer = java.security.Signature.getInstance("Ed25519").apply { initSign(pair.private); update(payload) }
        val b64 = java.util.Base64.getUrlEncoder().withoutPadding()
        return "RS1-" + b64.encodeToString(payload) + "." + b64.encodeToString(signer.sign())
    }

    fun key(order: String): String = token("""{"v":1,"p":"pro","o":"$order","e":"a@b.example","t":1700000000}""")

    fun hash(order: String) = java.security.MessageDigest.getInstance("SHA-256").digest(order.toByteArray())
        .joinToString("") { "%02x".format(it) }
}
