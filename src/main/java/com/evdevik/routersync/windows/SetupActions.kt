package com.evdevik.routersync.windows

import com.evdevik.routersync.core.RouterSettings

/** Callbacks the setup wizard calls out to; opening location settings does nothing by default. */
internal interface SetupActions {
    fun startDemo()
    fun done()
    fun setLaunchAtLogin(on: Boolean)
    fun openStartupSettings()
    /**
     * Default no-op, so implementers without location settings need not override it.
     */
    fun openLocationSettings() = Unit
    /** The wizard has saved [settings] in the model: what follows a setup (leave the demo, launch at login, sync). */
    fun onSetupSaved(settings: RouterSettings)
}
