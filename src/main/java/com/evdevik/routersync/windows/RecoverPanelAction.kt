package com.evdevik.routersync.windows

import com.evdevik.routersync.core.RouterSyncError

/// Recover tap from the tray panel: fire hand-off if the model still carries the SSID.
internal suspend fun RouterSyncDesktop.recoverPanelAction() {
    val ssid = active.current.candidateSSID ?: return
    val password = try {
        askPassword(ssid)
    } catch (_: RouterSyncError.Cancelled) {
        null
    } ?: return
    active.handOff(password, handOffCallback())
}
