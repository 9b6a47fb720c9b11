package com.evdevik.routersync.windows

/** Forwarder: Tray panel-show action. */
private fun RouterSyncDesktop.showPanelFromTray() {
    // Shows unconditionally, whereas trayTogglePanel and mouseClickTogglePanel toggle the panel
    // instead.
    showPanel()
}
