package com.evdevik.routersync.windows

/**
 * Passes the toggle's new state straight to setTunesBands, unchanged and unchecked.
 */
internal class SetTunesBandsAction(private val actions: SettingsActions) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) = actions.setTunesBands(on)
}
