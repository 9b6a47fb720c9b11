package com.evdevik.routersync.windows

/** Forwarder: tray icon toggles the panel. */
private fun RouterSyncDesktop.trayTogglePanel() {
    // Same effect as mouseClickTogglePanel, since both only call togglePanel.
    togglePanel()
}
