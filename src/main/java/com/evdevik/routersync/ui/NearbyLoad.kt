/*
 * Holds the scan's state: running, joining the router's Wi-Fi, networks found, or a failure.
 */
package com.evdevik.routersync.ui

import com.evdevik.routersync.core.ScannedNetwork

/** Where the picker's scan stands. */
sealed interface NearbyLoad {
    data object Loading : NearbyLoad

    data object Joining : NearbyLoad

    data class Found(val networks: List<ScannedNetwork>) : NearbyLoad

    data class Problem(
        val message: String,
        val opensSettings: Boolean,
        val reachedRouter: Boolean,
    ) : NearbyLoad

    /**
     * Either in-progress state counts as busy, while Found and Problem do not.
     */
    val isBusy: Boolean get() = this == Loading || this == Joining
}
