package com.evdevik.routersync.windows

/** Forwarder: Tray Quit action. */
private fun RouterSyncDesktop.trayQuit() {
    // Delegates entirely to quit; nothing else is changed on this path.
    quit()
}
