/*
 * Turns the model's reach-then-scan call into a NearbyLoad, and maps a signal strength to a Wi-Fi
 * bar icon. loadNearby passes only the JoiningRouterWiFi handoff step to its callback and wraps a
 * successful scan list in Found. On failure it builds a Problem whose text comes from
 * NearbyText.problem, fed with the model's current state. That Problem also records whether
 * settings can fix the error, and whether it happened after the router was reached.
 */
package com.evdevik.routersync.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NetworkWifi1Bar
import androidx.compose.material.icons.filled.NetworkWifi2Bar
import androidx.compose.material.icons.filled.NetworkWifi3Bar
import androidx.compose.material.icons.filled.SignalWifi4Bar
import androidx.compose.ui.graphics.vector.ImageVector

import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.HandoffStep
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel

/**
 * Has the router scan for the networks around it, reaching it first. [onJoining] runs when the
 * router's Wi-Fi is being joined on the way.
 */
internal suspend fun RouterSyncModel.loadNearby(
    platform: DevicePlatform,
    onJoining: () -> Unit,
): NearbyLoad = reachRouterThenScan { step -> if (step is HandoffStep.JoiningRouterWiFi) onJoining() }
    .fold(
        onSuccess = { NearbyLoad.Found(it) },
        onFailure = { cause ->
            NearbyLoad.Problem(
                message = NearbyText.problem(cause, current, platform),
                opensSettings = (cause as? RouterSyncError)?.recovery == RouterSyncError.Recovery.OPEN_SETTINGS,
                // These failures happen on the way to the router, before it could scan.
                reachedRouter = when (cause) {
                    // Any error not listed here counts as having reached the router, including
                    // throwables that are not RouterSyncError at all.
                    RouterSyncError.RouterNotConfigured,
                    RouterSyncError.RouterWiFiNotConfigured,
                    RouterSyncError.NotOnRouterNetwork,
                    RouterSyncError.Cancelled,
                    is RouterSyncError.RouterWiFiNotFound,
                    is RouterSyncError.JoinFailed,
                    is RouterSyncError.JoinDeclined,
                    is RouterSyncError.JoinRouterManually,
                    is RouterSyncError.RouterUnreachable -> false
                    else -> true
                },
            )
        },
    )

/**
 * The thresholds are checked from strongest down, so -65 gives three bars, and -85, like anything
 * below -80, gives one bar.
 */
internal fun wifiBars(signal: Int): ImageVector = when {
    signal >= -60 -> Icons.Filled.SignalWifi4Bar
    signal >= -70 -> Icons.Filled.NetworkWifi3Bar
    signal >= -80 -> Icons.Filled.NetworkWifi2Bar
    else -> Icons.Filled.NetworkWifi1Bar
}
