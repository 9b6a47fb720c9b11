package com.evdevik.routersync.windows

/** Forwarder: a mouse click on the tray icon toggles the panel. */
private fun RouterSyncDesktop.mouseClickTogglePanel() {
    // Same effect as trayTogglePanel, since both only call togglePanel.
    togglePanel()
}
