package com.evdevik.routersync.core

/** The router families RouterSync talks to. */
enum class RouterKind(
    val id: String,
    val label: String,
    /** Addresses the router answers on out of the box; the first is the one to try. */
    val defaultHosts: List<String>,
    val defaultUsername: String,
    /** GL.iNet always signs in as root. */
    val hasConfigurableUsername: Boolean,
    /** Whether signing in sends the admin password itself rather than a hash of it. */
    val sendsPasswordInClear: Boolean,
) {
    GLINET("glinet", "GL.iNet", listOf("192.168.8.1", "console.gl-inet.com"), "root", false, false),
    OPENWRT("openwrt", "OpenWrt", listOf("192.168.1.1", "openwrt.lan"), "root", true, true),
    ASUS("asus", "ASUS", listOf("192.168.50.1", "www.asusrouter.com"), "admin", true, true);

    val defaultHost: String get() = defaultHosts.first()

    /** One line on what the kind covers. */
    val detail: String
        get() = when (this) {
            GLINET -> L("Router da viaggio GL.iNet con firmware 4.", "GL.iNet travel routers with firmware 4.")
            OPENWRT -> L("OpenWrt con travelmate, attraverso LuCI.", "OpenWrt with travelmate, through LuCI.")
            ASUS -> L("Router da viaggio ASUS della serie Go.", "ASUS Go travel routers.")
        }

    companion object {
        fun fromId(id: String?): RouterKind? = entries.firstOrNull { it.id == id }
    }
}
