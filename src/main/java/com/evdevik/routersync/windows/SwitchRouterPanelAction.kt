package com.evdevik.routersync.windows

/**
 * The id is not checked here; it goes to switchRouter unchanged.
 */
internal suspend fun RouterSyncDesktop.switchRouterPanelAction(id: String) {
    active.switchRouter(id)
}
