package com.evdevik.routersync.windows

/** Reconnects the active model to the saved hotel network. */
internal suspend fun RouterSyncDesktop.reconnectHotel() {
    // Acts on active rather than model, unlike refreshSetupModel and leaveDemo.
    active.reconnectHotelNetwork()
}
