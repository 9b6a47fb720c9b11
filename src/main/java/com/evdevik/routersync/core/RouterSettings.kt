/*
 * Holds one router's sign-in and Wi-Fi settings, and derives a display name and admin address from
 * them. switchingKind carries host and username defaults over when the router kind changes.
 */
package com.evdevik.routersync.core

import java.util.UUID

/**
 * The host and username defaults read the kind argument, so passing only a kind also picks that
 * kind's host and username.
 */
data class RouterSettings(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val kind: RouterKind = RouterKind.GLINET,
    val host: String = kind.defaultHost,
    val username: String = kind.defaultUsername,
    val adminPassword: String = "",
    val wifiSSID: String = "",
    val wifiPassword: String = "",
) {
    val isConfigured: Boolean get() = adminPassword.isNotEmpty()
    val trimmedSSID: String get() = wifiSSID.trim()
    /**
     * Falls back from name to SSID to the kind's label. With name "  " and SSID " Home ", the
     * result is "Home".
     */
    val displayName: String get() = name.trim().ifEmpty { trimmedSSID.ifEmpty { kind.label } }

    val adminURL: String
        get() {
            val base = HttpEndpoint.base(host, kind.defaultHost)
            return if (kind == RouterKind.OPENWRT) "${base}cgi-bin/luci/" else base
        }

    /** Switching kind replaces a blank or old-default host and sign-in name with the new kind's defaults. */
    fun switchingKind(newKind: RouterKind): RouterSettings = if (newKind == kind) this else copy(
        kind = newKind,
        host = if (host.isBlank() || kind.defaultHosts.contains(host.trim())) newKind.defaultHost else host,
        username = if (username.isBlank() || username.trim() == kind.defaultUsername) newKind.defaultUsername else username,
    )

    companion object
}
