package com.evdevik.routersync.windows

/**
 * Starting the demo only refreshes the active model; nothing else runs.
 */
internal suspend fun RouterSyncDesktop.startDemoPanelAction() {
    active.refresh()
}
