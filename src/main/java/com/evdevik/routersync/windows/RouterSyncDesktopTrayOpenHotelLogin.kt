package com.evdevik.routersync.windows

/** Forwarder: tray icon opens the hotel login. */
private fun RouterSyncDesktop.trayOpenHotelLogin() {
    // Delegates to openHotelLogin with no extra state changes on this path.
    openHotelLogin()
}
