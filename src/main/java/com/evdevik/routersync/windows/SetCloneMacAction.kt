package com.evdevik.routersync.windows

/**
 * Passes the toggle's new state straight to setCloneMAC, unchanged and unchecked.
 */
internal class SetCloneMacAction(private val actions: SettingsActions) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) = actions.setCloneMAC(on)
}
