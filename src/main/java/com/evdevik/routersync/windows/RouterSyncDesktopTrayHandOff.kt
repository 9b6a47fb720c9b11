package com.evdevik.routersync.windows

/** Forwarder: Tray hand-off action. */
private fun RouterSyncDesktop.trayHandOff() {
    // Delegates to handOffFromTray; the hand-off behaviour lives there, not here.
    handOffFromTray()
}
