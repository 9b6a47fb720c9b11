package com.evdevik.routersync.windows

/** Forgets [ssid] on the active model and shows any error as the list message. */
internal suspend fun RouterSyncDesktop.forgetNetwork(ssid: String) {
    // A non-null result is an error; null leaves listMessage unchanged.
    active.forget(ssid)?.let { listMessage = it.message }
}
