package com.evdevik.routersync.core

/** The Wi-Fi network the device is on, as the system reports it. */
data class CurrentNetwork(
    val ssid: String,
    val security: Security,
    /** The band as the system words it, such as "5 GHz"; null when unknown. */
    val band: String? = null,
    val signalDbm: Int? = null,
) {
    enum class Security { OPEN, SECURED, UNKNOWN }
}
