package com.evdevik.routersync.ui

import com.evdevik.routersync.core.RouterSettings

/**
 * Tidies the settings form: clears stray spaces, restores empty fields from the
 * type's defaults, and trims the Wi-Fi name.
 */
fun RouterSettings.cleaned(): RouterSettings = copy(
    host = host.trim().ifEmpty { kind.defaultHost },
    username = username.trim().ifEmpty { kind.defaultUsername },
    wifiSSID = wifiSSID.trim(),
)

/**
 * Whether committing these [cleaned] settings points to another host or
 * router kind than the saved ones. Settings that were never configured have nothing
 * to start over.
 */
fun RouterSettings.startsOverFrom(saved: RouterSettings): Boolean {
    val form = cleaned()
    // Changes to the username or Wi-Fi name alone never count.
    return saved.isConfigured && (form.host != saved.host || form.kind != saved.kind)
}
