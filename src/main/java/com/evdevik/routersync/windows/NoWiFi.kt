package com.evdevik.routersync.windows

import com.evdevik.routersync.core.CurrentNetwork
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.WiFiPlatform

/**
 * The model's Wi-Fi where there is no WLAN service to ask (off Windows): no current network, no
 * saved password, and a join the person has to make by hand.
 */
object NoWiFi : WiFiPlatform {
    override suspend fun currentNetwork(): CurrentNetwork? = null

    override suspend fun knownPassword(ssid: String): String? = null

    override suspend fun join(ssid: String, password: String?): Unit = throw RouterSyncError.JoinRouterManually(ssid)
}
