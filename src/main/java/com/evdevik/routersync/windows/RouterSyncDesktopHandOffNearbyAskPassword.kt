package com.evdevik.routersync.windows

/** Forwarder: nearby hand-off asks for the password via askPassword. */
private suspend fun RouterSyncDesktop.handOffNearbyAskPassword(ssid: String): String? =
    askPassword(ssid)
