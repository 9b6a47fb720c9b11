package com.evdevik.routersync.windows

import kotlin.system.exitProcess
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun RouterSyncDesktop.quitAfterCleanup() {
    // Cleanup gets at most five seconds, then the process exits with status 0 either way.
    withTimeoutOrNull(5_000) { quitCleanup() }
    exitProcess(0)
}
