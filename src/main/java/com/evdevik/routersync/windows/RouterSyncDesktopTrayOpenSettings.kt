package com.evdevik.routersync.windows

/** Forwarder: Tray Settings action. */
private fun RouterSyncDesktop.trayOpenSettings() {
    // Cleared before openSettingsWindow runs, so it is already false during that call.
    settingsNew = false
    openSettingsWindow()
}
