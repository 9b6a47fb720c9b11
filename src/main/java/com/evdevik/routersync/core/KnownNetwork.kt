package com.evdevik.routersync.core

/** A saved Wi-Fi network, identified by its SSID. */
data class KnownNetwork(
    val ssid: String,
    val isActive: Boolean,
    val isLocked: Boolean,
)
