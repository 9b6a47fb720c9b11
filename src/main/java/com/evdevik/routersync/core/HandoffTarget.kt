package com.evdevik.routersync.core

/** The network to hand to the router, with its password and where that password came from. */
data class HandoffTarget(
    val ssid: String,
    val password: String?,
    val security: CurrentNetwork.Security,
    val clonedMAC: String? = null,
    val passwordSource: PasswordSource = PasswordSource.PERSON,
) {
    enum class PasswordSource { DEVICE, PERSON, ROUTER }

    companion object {
        /** A network typed in by name (such as a hidden one): open when no password was typed. */
        fun typedIn(ssid: String, password: String): HandoffTarget = HandoffTarget(
            ssid.trim(),
            password,
            if (password.isEmpty()) CurrentNetwork.Security.OPEN else CurrentNetwork.Security.SECURED,
        )
    }
}
