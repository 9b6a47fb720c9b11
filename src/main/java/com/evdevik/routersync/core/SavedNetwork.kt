package com.evdevik.routersync.core

import kotlinx.serialization.json.JsonElement

/** A Wi-Fi network the router already knows about. */
data class SavedNetwork(val ssid: String, val key: String?) {

    companion object {
        /** Maps a JSON entry to a [SavedNetwork], or null when it has no SSID. */
        fun fromJson(json: JsonElement): SavedNetwork? {
            // An empty SSID drops the entry, and an empty key counts as no key.
            val ssid = json["ssid"].str?.takeIf { it.isNotEmpty() } ?: return null
            val key = json["key"].str?.takeIf { it.isNotEmpty() }
            return SavedNetwork(ssid = ssid, key = key)
        }
    }
}
