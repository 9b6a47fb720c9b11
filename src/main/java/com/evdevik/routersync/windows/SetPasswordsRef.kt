package com.evdevik.routersync.windows

import com.evdevik.routersync.core.DriveSyncController

/**
 * Bound to this controller; each Boolean goes straight to setPasswords.
 */
private fun setPasswordsRef(drive: DriveSyncController): (Boolean) -> Unit = drive::setPasswords
