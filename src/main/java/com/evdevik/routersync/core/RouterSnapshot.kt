package com.evdevik.routersync.core

import kotlinx.serialization.Serializable

/** A repeater's connection state, stamped with a date. */
@Serializable
data class RouterSnapshot(
    val ssid: String?,
    val online: Boolean,
    val date: Long,
) {
    companion object {
        /**
         * Copies the status's SSID and connection flag; the caller supplies the date.
         */
        fun of(status: RepeaterStatus, date: Long) = RouterSnapshot(status.ssid, status.isConnected, date)
    }
}
