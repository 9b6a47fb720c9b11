package com.evdevik.routersync.windows

/**
 * Calls the same showPro as ShowProAction and ShowProSectionAction do.
 */
internal class ShowProTunesAction(private val actions: SettingsActions) : () -> Unit {
    override fun invoke() = actions.showPro()
}
