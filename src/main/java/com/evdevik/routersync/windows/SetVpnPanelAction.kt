package com.evdevik.routersync.windows

/**
 * Passes the requested VPN state as given to the active model.
 */
internal suspend fun RouterSyncDesktop.setVpnPanelAction(on: Boolean) {
    active.setVPN(on)
}
