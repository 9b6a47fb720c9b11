package com.evdevik.routersync.core

import kotlinx.serialization.json.JsonElement

/** Common surface for router drivers. */
interface RouterDriver {
    val displayHost: String
    /**
     * The reachability probe waits 2.5 seconds unless the caller passes another timeout.
     */
    suspend fun isReachable(timeoutSeconds: Double = 2.5): Boolean
    suspend fun login()
    suspend fun repeaterStatus(): RepeaterStatus
    suspend fun scan(): List<ScannedNetwork>
    suspend fun savedNetworks(): List<SavedNetwork>
    suspend fun connect(ssid: String, key: String?, manual: Boolean, clonedMAC: String?)
    suspend fun removeSaved(ssid: String)

    // ---- capability flags ----

    /** Whether the driver manages the router's saved-network list. */
    val managesSavedNetworks: Boolean get() = true

    /** Extra time allowed for a handoff; none by default. */
    val handoffTimeout: Double get() = 0.0

    /** Whether changes take effect only after a restart; false by default. */
    val restartsToApply: Boolean get() = false

    val supportsMACClone: Boolean get() = false
    val supportsVPN: Boolean get() = false

    /**
     * Null means the driver reports no VPN state.
     */
    suspend fun vpnStatus(): VPNStatus? = null
    /**
     * The default always throws VpnUnavailable, so only drivers that override it can change VPN
     * state; check supportsVPN before calling.
     */
    suspend fun setVPN(on: Boolean): VPNStatus = throw RouterSyncError.VpnUnavailable
    /**
     * Null means no backup connection is reported.
     */
    suspend fun backupConnection(): BackupConnection? = null

    /**
     * Drivers without router-level DNS/Wi-Fi/MLO settings return null/no-op
     * (defaulted here); drivers that have them override these.
     */
    suspend fun dnsSettings(): JsonElement? = null
    suspend fun setDNSSettings(settings: JsonElement) {}
    suspend fun wifiSettings(): JsonElement? = null
    suspend fun setWiFiSettings(settings: JsonElement) {}
    suspend fun mloSettings(): JsonElement? = null
    suspend fun setMLOSettings(settings: JsonElement) {}
}
