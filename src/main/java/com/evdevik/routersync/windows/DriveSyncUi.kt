/*
 * Holds two flags, a sync status, and callbacks for changing either flag or starting a sync.
 */
package com.evdevik.routersync.windows

import com.evdevik.routersync.core.SyncStatus

class DriveSyncUi(
    val enabled: Boolean,
    val passwords: Boolean,
    val status: SyncStatus,
    val onEnabled: (Boolean) -> Unit,
    val onPasswords: (Boolean) -> Unit,
    val onSyncNow: () -> Unit,
)
