package com.evdevik.routersync.windows

/** Hands [ssid] to the active router model as a known network. */
suspend fun useKnown(desktop: RouterSyncDesktop, ssid: String) {
    // Uses whichever router model is active at the moment of the call.
    desktop.active.useKnownNetwork(ssid)
}
