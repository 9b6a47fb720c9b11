package com.evdevik.routersync.windows

/** Refreshes [RouterSyncDesktop.model]. */
internal suspend fun RouterSyncDesktop.refreshSetupModel() {
    // Targets model rather than active, unlike the other tray actions.
    model.refresh()
}
