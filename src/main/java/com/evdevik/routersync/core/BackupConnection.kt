package com.evdevik.routersync.core

/** The router's backup uplink (a phone or modem), as the router reports it. */
data class BackupConnection(
    val state: State,
    val name: String? = null,
) {
    enum class State { ACTIVE, STANDBY, CONNECTING, NOT_CONNECTING }
}
