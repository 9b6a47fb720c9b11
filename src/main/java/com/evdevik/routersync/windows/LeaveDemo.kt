package com.evdevik.routersync.windows

/** Refreshes [RouterSyncDesktop.model] after leaving the demo. */
internal suspend fun RouterSyncDesktop.leaveDemo() {
    // Refreshes model rather than active, and suspends until the refresh returns.
    model.refresh()
}
