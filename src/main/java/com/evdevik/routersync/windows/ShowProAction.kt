package com.evdevik.routersync.windows

/**
 * Adapts showPro to a no-argument function; holds only the actions reference.
 */
internal class ShowProAction(private val actions: SettingsActions) : () -> Unit {
    override fun invoke() = actions.showPro()
}
