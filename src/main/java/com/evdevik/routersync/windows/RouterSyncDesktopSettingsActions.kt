/*
 * Forwards each Settings view action to the model held in desktop.active, to WindowsShell, or to
 * window flags on desktop. Most calls run synchronously, but the refresh after saving, router
 * switching and band tuning are launched on desktop.scope, so these return at once and finish
 * later.
 */
package com.evdevik.routersync.windows

import com.evdevik.routersync.core.AutoMode
import com.evdevik.routersync.core.RouterSettings
import kotlinx.coroutines.launch

// Wires the Settings view to the shared model + the Windows shell.
class RouterSyncDesktopSettingsActions(private val desktop: RouterSyncDesktop) :
    SettingsActions {
    override fun save(
        settings: RouterSettings,
        isNew: Boolean,
    ) {
        // New routers are added and existing ones updated. The refresh is launched only after this
        // call returns.
        if (isNew) desktop.active.addRouter(settings) else desktop.active.updateSettings(
            settings
        )
        desktop.scope.launch { desktop.active.refresh() }
    }

    /**
     * isNew is ignored, so new and existing routers are tested the same way from the given
     * settings alone.
     */
    override suspend fun test(
        settings: RouterSettings,
        isNew: Boolean
    ): Result<String> =
        desktop.active.testRouter(settings)

    override fun switchRouter(id: String) {
        desktop.scope.launch {
            desktop.active.switchRouter(id)
        }
    }

    override fun deleteRouter(id: String) {
        desktop.active.deleteRouter(id)
    }

    override fun setAutoMode(mode: AutoMode) =
        desktop.active.setAutoMode(mode)

    override fun setCloneMAC(on: Boolean) = desktop.active.setCloneDeviceMAC(on)

    override fun setTunesBands(on: Boolean) {
        desktop.scope.launch { desktop.active.setTunesBands(on) }
    }

    override fun setLaunchAtLogin(on: Boolean) {
        WindowsShell.setLaunchAtLogin(on)
        // The flag is read back from the shell rather than set to on, so the view shows whatever
        // Windows reports even if the change did not apply.
        desktop.launchAtLogin = WindowsShell.getLaunchAtLogin()
    }

    override fun openStartupSettings() =
        WindowsShell.open("ms-settings:startupapps")

    override fun unignore(ssid: String) = desktop.active.unignore(ssid)

    override fun openPanel(settings: RouterSettings) =
        WindowsShell.open(settings.adminURL)

    override fun showPro() = desktop.openProWindow()

    override fun close() {
        // Only clears the visibility flag. Nothing is saved or discarded here.
        desktop.settingsVisible = false
    }
}
