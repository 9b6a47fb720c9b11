package com.evdevik.routersync.windows

import com.evdevik.routersync.core.CurrentNetwork
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.WiFiBand
import com.evdevik.routersync.core.WiFiPlatform
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinError
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Reads a DOT11_SSID: a 4-byte length followed by up to 32 bytes of SSID
fun ssidAt(memory: Pointer, offset: Long): String {
    // Clamping to 0..32 keeps a bad length from reading past the 32-byte SSID field.
    val length = memory.getInt(offset).coerceIn(0, 32)
    return memory.getByteArray(offset + 4, length).toString(Charsets.UTF_8)
}

// List header is 8 bytes; each entry is 628 bytes with the SSID after a 512-byte profile name
fun availableNetworkSSID(list: Pointer, index: Int): String = ssidAt(list, 8L + index * 628L + 512L)

/**
 * The PC's Wi-Fi through Windows' Native Wifi API (wlanapi), on the first wireless interface.
 * Each call opens its own client handle and closes it before returning.
 */
class WindowsWiFi : WiFiPlatform {

    /**
     * Each call except WlanFreeMemory returns a Win32 error code, with 0 meaning success.
     */
    interface WlanApi : Library {
        fun WlanOpenHandle(clientVersion: Int, reserved: Pointer?, negotiated: IntByReference?, handle: PointerByReference?): Int
        fun WlanCloseHandle(handle: Pointer?, reserved: Pointer?): Int
        fun WlanEnumInterfaces(handle: Pointer?, reserved: Pointer?, list: PointerByReference?): Int
        fun WlanQueryInterface(handle: Pointer?, guid: Pointer?, opcode: Int, reserved: Pointer?, size: IntByReference?, data: PointerByReference?, valueType: IntByReference?): Int
        fun WlanGetProfile(handle: Pointer?, guid: Pointer?, name: WString?, reserved: Pointer?, xml: PointerByReference?, flags: IntByReference?, access: IntByReference?): Int
        fun WlanGetProfileList(handle: Pointer?, guid: Pointer?, reserved: Pointer?, list: PointerByReference?): Int
        fun WlanSetProfile(handle: Pointer?, guid: Pointer?, flags: Int, xml: WString?, security: WString?, overwrite: Boolean, reserved: Pointer?, reason: IntByReference?): Int
        fun WlanConnect(handle: Pointer?, guid: Pointer?, parameters: Pointer?, reserved: Pointer?): Int
        fun WlanScan(handle: Pointer?, guid: Pointer?, ssid: Pointer?, ie: Pointer?, reserved: Pointer?): Int
        fun WlanGetAvailableNetworkList(handle: Pointer?, guid: Pointer?, flags: Int, reserved: Pointer?, list: PointerByReference?): Int
        /**
         * Lists, profile XML and query data returned through PointerByReference are owned by the API
         * and must be released here, once each.
         */
        fun WlanFreeMemory(memory: Pointer?)

        companion object {
            // Loaded on first access; if loading throws, the next access tries again.
            val INSTANCE: WlanApi by lazy { Native.load("wlanapi", WlanApi::class.java) }
        }
    }

    /** How a join is carried out. */
    internal sealed interface JoinAttempt {
        /** Joining uses a profile that is already saved. */
        data object SavedProfile : JoinAttempt

        /** Joining writes a new profile with the given security. */
        data class Written(val security: ProfileSecurity) : JoinAttempt
    }

    /** The security a written profile declares, in the words of the profile XML. */
    internal enum class ProfileSecurity(val authentication: String, val encryption: String) {
        OPEN("open", "none"), WPA2_PSK("WPA2PSK", "AES"), WPA3_SAE("WPA3SAE", "AES"),
    }

    /** A network of the available-network list: its saved profile, if any, and its security. */
    private class Visible(val profile: String?, val security: ProfileSecurity?)

    /** An open client handle and the first interface's GUID and description. */
    private class Wlan(val api: WlanApi, val handle: Pointer, val guid: Pointer, val description: String)

    override suspend fun currentNetwork(): CurrentNetwork? = withContext(Dispatchers.IO) { session { it.connection() } }

    /**
     * The SSID the PC is connected to, read once; null off Wi-Fi or when it can't be read, so the
     * network watch can compare an earlier read with a later one.
     */
    fun currentSSID(): String? = try {
        session { it.connection() }?.ssid
    } catch (_: RouterSyncError) {
        null
    }

    /** Whether [ssid] is in range, from the available-network list and, when it is missing, a scan. */
    suspend fun isVisible(ssid: String): Boolean = withContext(Dispatchers.IO) {
        try {
            session { it.find(ssid) } != null
        } catch (_: RouterSyncError) {
            false
        }
    }

    /** The key of the profile saved for [ssid] (Windows names profiles after their SSID). */
    override suspend fun knownPassword(ssid: String): String? = withContext(Dispatchers.IO) { session { it.savedKey(ssid) } }

    /**
     * Joins [ssid] through its saved profile when it has one whose key is [password] (or any
     * key, with no password given), else through a profile written for it with [password].
     */
    override suspend fun join(ssid: String, password: String?) = withContext(Dispatchers.IO) {
        session { wlan ->
            val network = wlan.find(ssid) ?: throw RouterSyncError.RouterWiFiNotFound(ssid)
            val security = network.security
            val attempt = when {
                network.profile != null && (password == null || wlan.savedKey(network.profile) == password) -> JoinAttempt.SavedProfile
                // Enterprise, WEP and WPA networks, or a secured one with no password, are left to the user.
                security == null || (password == null && security != ProfileSecurity.OPEN) -> throw RouterSyncError.JoinRouterManually(ssid)
                else -> JoinAttempt.Written(security)
            }
            if (attempt is JoinAttempt.Written) wlan.writeProfile(ssid, attempt.security, password.orEmpty())
            wlan.connect(ssid, if (attempt is JoinAttempt.SavedProfile) network.profile!! else ssid)
        } ?: throw RouterSyncError.JoinRouterManually(ssid)
    }

    /** The Wi-Fi adapter's MAC address: Java names each adapter by the description WLAN gives it. */
    override suspend fun currentMACAddress(): String? = withContext(Dispatchers.IO) {
        val description = try { session { it.description } } catch (_: RouterSyncError) { null }
        runCatching {
            NetworkInterface.getNetworkInterfaces().toList().firstOrNull { it.displayName == description }?.hardwareAddress
        }.getOrNull()?.joinToString(":") { "%02X".format(it) }
    }

    /**
     * Runs [block] on a client handle and the first wireless interface, closing both after; null
     * when wlanapi, the WLAN service or a wireless interface is missing.
     */
    private inline fun <T> session(block: (Wlan) -> T): T? {
        val api = runCatching { WlanApi.INSTANCE }.getOrNull() ?: return null
        val handle = PointerByReference()
        if (api.WlanOpenHandle(2, null, IntByReference(), handle) != 0) return null
        val list = PointerByReference()
        try {
            if (api.WlanEnumInterfaces(handle.value, null, list) != 0 || list.value.getInt(0) == 0) return null
            // WLAN_INTERFACE_INFO_LIST: two DWORDs, then per interface its GUID and 256 WCHARs of description.
            return block(Wlan(api, handle.value, list.value.share(8), wideChars(list.value, 24, 256)))
        } finally {
            list.value?.let(api::WlanFreeMemory)
            api.WlanCloseHandle(handle.value, null)
        }
    }

    /** Query data for [opcode], to be freed; null when it fails, LocationDenied when Windows withholds it. */
    private fun Wlan.query(opcode: Int): Pointer? {
        val data = PointerByReference()
        return when (api.WlanQueryInterface(handle, guid, opcode, null, IntByReference(), data, null)) {
            0 -> data.value
            WinError.ERROR_ACCESS_DENIED -> throw RouterSyncError.LocationDenied
            else -> null
        }
    }

    /** The current connection, from WLAN_CONNECTION_ATTRIBUTES and the channel; null when not connected. */
    private fun Wlan.connection(): CurrentNetwork? {
        val data = query(7) ?: return null // wlan_intf_opcode_current_connection
        val network = try {
            // isState 0, the association's DOT11_SSID at 520 and signal quality at 576, bSecurityEnabled at 588.
            if (data.getInt(0) != 1) return null // wlan_interface_state_connected
            CurrentNetwork(
                ssid = ssidAt(data, 520),
                security = if (data.getInt(588) != 0) CurrentNetwork.Security.SECURED else CurrentNetwork.Security.OPEN,
                // Quality 0 is -100 dBm and 100 is -50 dBm, linear between.
                signalDbm = data.getInt(576) / 2 - 100,
            )
        } finally {
            api.WlanFreeMemory(data)
        }
        val channel = query(8)?.let { p -> p.getInt(0).also { api.WlanFreeMemory(p) } } // wlan_intf_opcode_channel_number
        val band = when (WiFiBand.of(null, channel)) {
            WiFiBand.GHZ24 -> "2.4 GHz"
            WiFiBand.GHZ5 -> "5 GHz"
            WiFiBand.GHZ6 -> "6 GHz"
            null -> null
        }
        return network.copy(band = band)
    }

    /** [ssid] in the available-network list; when it is missing, again after a scan, for up to 4 s. */
    private suspend fun Wlan.find(ssid: String): Visible? {
        available(ssid)?.let { return it }
        api.WlanScan(handle, guid, null, null, null)
        // Drivers finish a scan within 4 seconds; the list fills as they go.
        repeat(8) {
            delay(500)
            available(ssid)?.let { return it }
        }
        return null
    }

    private fun Wlan.available(ssid: String): Visible? {
        val ref = PointerByReference()
        when (api.WlanGetAvailableNetworkList(handle, guid, 0, null, ref)) {
            0 -> {}
            WinError.ERROR_ACCESS_DENIED -> throw RouterSyncError.LocationDenied
            else -> return null
        }
        val list = ref.value
        try {
            val matches = (0 until list.getInt(0)).filter { availableNetworkSSID(list, it) == ssid }.map { 8L + it * 628L }
            // Windows lists a network once per saved profile and once without: the saved one is preferred.
            val at = matches.firstOrNull { list.getInt(it + 620) and 2 != 0 } ?: matches.firstOrNull() ?: return null
            // bSecurityEnabled at 608, dot11DefaultAuthAlgorithm at 612.
            val security = when {
                list.getInt(at + 608) == 0 -> ProfileSecurity.OPEN
                list.getInt(at + 612) == 7 -> ProfileSecurity.WPA2_PSK // DOT11_AUTH_ALGO_RSNA_PSK
                list.getInt(at + 612) == 9 -> ProfileSecurity.WPA3_SAE // DOT11_AUTH_ALGO_WPA3_SAE
                else -> null
            }
            return Visible(wideChars(list, at, 256).ifEmpty { null }, security)
        } finally {
            api.WlanFreeMemory(list)
        }
    }

    /** The key in the XML of the profile named [profile], when Windows gives it in plain text. */
    private fun Wlan.savedKey(profile: String): String? {
        val ref = PointerByReference()
        // WLAN_PROFILE_GET_PLAINTEXT_KEY
        if (api.WlanGetProfile(handle, guid, WString(profile), null, ref, IntByReference(4), IntByReference()) != 0) return null
        val xml = try { ref.value.getWideString(0) } finally { api.WlanFreeMemory(ref.value) }
        if (element(xml, "protected") != "false") return null
        return element(xml, "keyMaterial")
    }

    private fun Wlan.writeProfile(ssid: String, security: ProfileSecurity, password: String) {
        val key = if (security == ProfileSecurity.OPEN) "" else "<sharedKey><keyType>passPhrase</keyType>" +
            "<protected>false</protected><keyMaterial>${escape(password)}</keyMaterial></sharedKey>"
        val xml = "<?xml version=\"1.0\"?><WLANProfile xmlns=\"http://www.microsoft.com/networking/WLAN/profile/v1\">" +
            "<name>${escape(ssid)}</name><SSIDConfig><SSID><name>${escape(ssid)}</name></SSID></SSIDConfig>" +
            "<connectionType>ESS</connectionType><connectionMode>auto</connectionMode><MSM><security><authEncryption>" +
            "<authentication>${security.authentication}</authentication><encryption>${security.encryption}</encryption>" +
            "<useOneX>false</useOneX></authEncryption>$key</security></MSM></WLANProfile>"
        val reason = IntByReference()
        when (val code = api.WlanSetProfile(handle, guid, 0, WString(xml), null, true, null, reason)) {
            0 -> {}
            WinError.ERROR_ACCESS_DENIED -> throw RouterSyncError.JoinDeclined(ssid)
            else -> throw RouterSyncError.JoinFailed(ssid, "WlanSetProfile: error $code, reason ${reason.value}")
        }
    }

    /** Connects with [profile]; WlanConnect only starts it, so the interface is watched until it is on [ssid]. */
    private suspend fun Wlan.connect(ssid: String, profile: String) {
        // WLAN_CONNECTION_PARAMETERS: mode, profile name, SSID, BSSID list, BSS type, flags; the name follows it.
        val pointerSize = Native.POINTER_SIZE.toLong()
        val at = 4 * pointerSize + 8
        val parameters = Memory(at + (profile.length + 1L) * Native.WCHAR_SIZE).apply {
            clear() // wlan_connection_mode_profile, no SSID or BSSID list, no flags
            setPointer(pointerSize, share(at))
            setInt(4 * pointerSize, 1) // dot11_BSS_type_infrastructure
            setWideString(at, profile)
        }
        when (val code = api.WlanConnect(handle, guid, parameters, null)) {
            0 -> {}
            WinError.ERROR_ACCESS_DENIED -> throw RouterSyncError.JoinDeclined(ssid)
            else -> throw RouterSyncError.JoinFailed(ssid, "WlanConnect: error $code")
        }
        repeat(30) {
            if (connection()?.ssid == ssid) return
            delay(500)
        }
        throw RouterSyncError.JoinFailed(ssid, "not connected after 15 s")
    }

    private companion object {
        /** A NUL-ended WCHAR array of up to [max] UTF-16 units, as Windows' structures hold names. */
        fun wideChars(memory: Pointer, offset: Long, max: Int): String =
            String(memory.getByteArray(offset, max * 2), Charsets.UTF_16LE).substringBefore('\u0000')

        fun element(xml: String, tag: String): String? =
            Regex("<$tag>(.*?)</$tag>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1)
                ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")
                ?.replace("&amp;", "&")

        fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }
}
