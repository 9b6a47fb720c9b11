package com.evdevik.routersync.windows

/**
 * Calls the same showPro as ShowProAction and ShowProTunesAction do.
 */
internal class ShowProSectionAction(private val actions: SettingsActions) : () -> Unit {
    override fun invoke() = actions.showPro()
}
