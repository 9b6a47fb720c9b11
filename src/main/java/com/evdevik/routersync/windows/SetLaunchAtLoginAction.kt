package com.evdevik.routersync.windows

/**
 * Passes the toggle's new state straight to setLaunchAtLogin, unchanged and unchecked.
 */
internal class SetLaunchAtLoginAction(private val actions: SettingsActions) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) = actions.setLaunchAtLogin(on)
}
