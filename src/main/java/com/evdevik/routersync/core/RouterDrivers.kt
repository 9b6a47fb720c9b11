/*
 * Builds the driver for the configured router kind. The given connection is always wrapped in a
 * RecordingTransport, so every driver's traffic is recorded in the shared trace.
 */
package com.evdevik.routersync.core

/** Factory: build the right driver for the configured router. */
object RouterDrivers {
    fun make(settings: RouterSettings, connection: UrlConnectionTransport = UrlConnectionTransport()): RouterDriver {
        val http = RecordingTransport(connection)
        return when (settings.kind) {
            // The GLINET kind always logs in as "root" and ignores settings.username, unlike the
            // other two kinds.
            RouterKind.GLINET -> GLiNetClient(settings.host, "root", settings.adminPassword, http)
            RouterKind.OPENWRT -> OpenWrtClient(
                settings.host,
                username = settings.username,
                password = settings.adminPassword,
                transport = http,
            )
            RouterKind.ASUS -> AsusClient(
                settings.host,
                username = settings.username,
                password = settings.adminPassword,
                transport = http,
            )
        }
    }
}
