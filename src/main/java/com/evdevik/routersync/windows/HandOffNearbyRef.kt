package com.evdevik.routersync.windows

import com.evdevik.routersync.core.HandoffTarget

/**
 * Bound reference: each call passes its target to this desktop's handOffNearby.
 */
private fun handOffNearbyRef(desktop: RouterSyncDesktop): (HandoffTarget) -> Unit = desktop::handOffNearby
