package com.evdevik.routersync.windows

/**
 * Bound reference to this desktop's settingsFromNearby; the lambda takes no arguments.
 */
private fun settingsFromNearbyRef(desktop: RouterSyncDesktop): () -> Unit = desktop::settingsFromNearby
