package com.evdevik.routersync.windows

/**
 * Adapts openStartupSettings to a no-argument function holding only the actions reference.
 */
internal class OpenStartupSettingsAction(private val actions: SettingsActions) : () -> Unit {
    override fun invoke() = actions.openStartupSettings()
}
