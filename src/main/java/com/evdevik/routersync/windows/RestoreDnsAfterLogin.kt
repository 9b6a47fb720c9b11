package com.evdevik.routersync.windows

import kotlinx.coroutines.CoroutineScope

/// Restores DNS after login, capturing any failure in the result.
internal suspend fun CoroutineScope.restoreDnsAfterLogin(desktop: RouterSyncDesktop): Result<Unit> =
    runCatching { desktop.model.restoreDNSAfterLogin() }
