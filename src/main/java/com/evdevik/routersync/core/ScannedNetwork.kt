package com.evdevik.routersync.core

import kotlinx.serialization.json.JsonElement

/** A Wi-Fi network broadcasting in range, as reported by a scan. */
data class ScannedNetwork(
    val ssid: String,
    val encrypted: Boolean,
    val signal: Int,
    val saved: Boolean = false,
    val band: WiFiBand?
) {

    companion object {
        /**
         * Maps a scan entry to a [ScannedNetwork], or null when it has no SSID.
         *
         * An unreported `encryption` reads as encrypted, never open, so a malformed
         * scan can never point at an unprotected network by omission.
         */
        fun fromJson(json: JsonElement): ScannedNetwork? {
            val ssid = json["ssid"].str?.takeIf { it.isNotEmpty() } ?: return null
            // A missing encryption object or flag reads as encrypted.
            val encrypted = json["encryption"]["enabled"].bool ?: true
            // A missing signal falls back to -100 rather than dropping the entry.
            val signal = json["signal"].int ?: -100
            return ScannedNetwork(
                ssid = ssid,
                encrypted = encrypted,
                signal = signal,
                saved = json["saved"].bool ?: false,
                band = WiFiBand.of(
                    band = json["band"].str, channel = json["channel"].int,
                    frequency = json["frequency"].int ?: json["freq"].int
                )
            )
        }
    }
}
