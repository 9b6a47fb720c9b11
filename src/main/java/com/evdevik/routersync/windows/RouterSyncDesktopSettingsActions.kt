package com.evdevik.routersync.windows

import com.evdevik.routersync.core.AutoMode
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Wires the Settings view to the shared model + the Windows shell.
// [active] is the model the panel shows (the demo's while it runs); [launchAtLogin] hands the
// desktop the startup state Windows kept, [openProWindow] and [closeWindow] show Pro and hide
// the settings window.
class RouterSyncDesktopSettingsActions(
    private val active: () -> RouterSyncModel,
    private val scope: CoroutineScope,
    private val launchAtLogin: (Boolean) -> Unit,
    private val openProWindow: () -> Unit,
    private val closeWindow: () -> Unit,
) : SettingsActions {
    override fun save(
        settings: RouterSettings,
        isNew: Boolean,
    ) {
        if (isNew) active().addRouter(settings) else active().updateSettings(
            settings
        )
        // Refreshes in the background so the caller returns before the router is re-queried.
        scope.launch { active().refresh() }
    }

    override suspend fun test(
        settings: RouterSettings,
        isNew: Boolean
    ): Result<String> =
        active().testRouter(settings)

    override fun switchRouter(id: String) {
        // Runs in the desktop scope so the caller never waits on the switch.
        scope.launch {
            active().switchRouter(id)
        }
    }

    override fun deleteRouter(id: String) {
        active().deleteRouter(id)
    }

    override fun setAutoMode(mode: AutoMode) =
        active().setAutoMode(mode)

    override fun setCloneMAC(on: Boolean) = active().setCloneDeviceMAC(on)

    override fun setTunesBands(on: Boolean) {
        scope.launch { active().setTunesBands(on) }
    }

    override fun setLaunchAtLogin(on: Boolean) {
        WindowsShell.setLaunchAtLogin(on)
        // Reads the shell's resulting state back rather than trusting on, so the view shows what
        // Windows actually kept.
        launchAtLogin(WindowsShell.getLaunchAtLogin())
    }

    override fun openStartupSettings() =
        WindowsShell.open("ms-settings:startupapps")

    override fun unignore(ssid: String) = active().unignore(ssid)

    override fun openPanel(settings: RouterSettings) =
        WindowsShell.open(settings.adminURL)

    override fun showPro() = openProWindow()

    override fun close() {
        closeWindow()
    }
}
