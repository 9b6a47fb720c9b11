package com.evdevik.routersync.core

/** A Wi-Fi band. */
enum class WiFiBand {
    GHZ24, GHZ5, GHZ6;

    companion object {
        /**
         * Reads a band from its text ("2G", "5g", "2.4 GHz", "6 GHz"), else from the channel, else
         * from the frequency in MHz; null when none of them tells.
         */
        fun of(band: String?, channel: Int? = null, frequency: Int? = null): WiFiBand? {
            val text = band?.trim()?.lowercase().orEmpty()
            when {
                text.startsWith("2") -> return GHZ24
                text.startsWith("5") -> return GHZ5
                text.startsWith("6") -> return GHZ6
            }
            when (channel) {
                in 1..14 -> return GHZ24
                in 32..177 -> return GHZ5
            }
            return when (frequency) {
                in 2400..2500 -> GHZ24
                in 5150..5924 -> GHZ5
                in 5925..7125 -> GHZ6
                else -> null
            }
        }

        /**
         * The band of an upstream network from its scan entries: 2.4 GHz only when it is seen on
         * 2.4 GHz alone, else the band of its strongest entry elsewhere; null when no entry tells.
         */
        fun upstream(entries: List<ScannedNetwork>): WiFiBand? {
            val known = entries.filter { it.band != null }
            if (known.isEmpty()) return null
            return known.filter { it.band != GHZ24 }.maxByOrNull { it.signal }?.band ?: GHZ24
        }
    }
}
