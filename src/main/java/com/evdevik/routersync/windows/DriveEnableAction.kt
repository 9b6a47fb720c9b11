package com.evdevik.routersync.windows

private suspend fun driveEnableAction(
    on: Boolean,
    desktop: RouterSyncDesktop,
) {
    // True calls enable and false calls disable; nothing else changes here.
    if (on) desktop.drive.enable() else desktop.drive.disable()
}
