package com.evdevik.routersync.core

/** The router's VPN client: whether its tunnel is up, its name and the address it was given. */
data class VPNStatus(
    val state: State,
    val name: String? = null,
    val address: String? = null,
) {
    enum class State { OFF, CONNECTING, CONNECTED }

    /** Switched on, whether or not the tunnel is up yet. */
    val isOn: Boolean get() = state != State.OFF
}
