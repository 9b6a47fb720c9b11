package com.evdevik.routersync.windows

/** Forwarder: tray hand-off asks for the password via askPassword. */
private suspend fun RouterSyncDesktop.handOffFromTrayAskPassword(ssid: String): String? =
    askPassword(ssid)
