package com.evdevik.routersync.windows

private suspend fun driveSyncNowAction(desktop: RouterSyncDesktop) {
    // This action always passes true and never passes false to syncNow.
    desktop.drive.syncNow(true)
}
