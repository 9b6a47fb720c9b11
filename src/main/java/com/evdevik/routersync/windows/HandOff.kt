package com.evdevik.routersync.windows

/**
 * Runs a hand-off on the active model, asking for passwords as needed.
 * The result is announced from the tray when the panel is hidden.
 */
internal suspend fun RouterSyncDesktop.handOff() {
    active.handOff(
        passwordProvider = ::askPassword,
    )
    // Runs only after the hand-off completes, and is skipped while the panel is visible.
    if (!panelVisible) announce()
}
