package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.DialogWindowScope
import com.evdevik.routersync.core.DemoSession
import com.evdevik.routersync.core.HandoffTarget
import com.evdevik.routersync.core.ProLicense
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncModel
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RouterSyncDesktop {

    private val model: RouterSyncModel
    private val scope: CoroutineScope
    private val demo: DemoSession
    private var hiddenAt = 0L

    private var settingsRaise by mutableStateOf(0)
    private var listMessage by mutableStateOf<String?>(null)

    private val panelActions: PanelActions
    private val settingsActions: SettingsActions

    private companion object

    @Composable
    internal fun ColumnScope.TrayItems(state: RouterSyncModel.State, close: () -> Unit) {
        TrayMenuItems(
            state,
            { close(); showPanel() },
            { close(); handOffFromTray() },
            { close(); settingsNew = false; openSettingsWindow() },
            ::quit,
        )
    }

    /** Hands the active model off to [target] and announces the result when the panel is hidden. */
    internal fun handOffNearby(target: HandoffTarget) {
        // Captured before launching so the hand-off uses the model active at call time, even if
        // `active` changes before the coroutine runs.
        val m = active
        nearbyVisible = false
        listMessage = null
        scope.launch {
            m.handOff(routerReply = ::pickList, target = target)
            // Checked after the hand-off finishes, so it reflects the panel's visibility at
            // completion, not at the call.
            if (!panelVisible) {
                announce()
            }
        }
    }

    internal fun settingsFromNearby() {
        nearbyVisible = false
        panelActions.showSettings()
    }

    /** Hides the panel and raises the settings window to the front. */
    private fun openSettingsWindow() {
        hidePanel()
        settingsVisible = true
        // A fresh value on every call lets observers raise the window again even when it is
        // already visible.
        settingsRaise++
    }

    private fun hidePanel() {
        // Repeated hides keep the first timestamp, so `hiddenAt` marks when the panel actually
        // went away.
        if (!panelVisible) return
        panelVisible = false
        hiddenAt = System.currentTimeMillis()
    }

    /** Puts the dialog in the bottom-right corner of the work area, 12 px from its edges. */
    private fun placeDialog(dialogWindow: DialogWindowScope) {
        val work: Rectangle = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        // Example: a work area at (0, 0) of 1920x1040 and a 400x300 window give (1508, 728).
        dialogWindow.window.setLocation(
            work.x + work.width - dialogWindow.window.width - 12,
            work.y + work.height - dialogWindow.window.height - 12,
        )
    }

    private fun verifyLicense(key: String): ProLicense? = ProLicense.verify(key)

    private fun applySetup(startupSet: Ref.BooleanRef, settings: RouterSettings) {
        if (demo.isActive) {
            panelActions.leaveDemo()
        }
        model.updateSettings(settings)
        // Launch at login is switched on only for the first setup sharing this ref; later setups
        // leave it alone.
        if (!startupSet.element) {
            startupSet.element = true
            settingsActions.setLaunchAtLogin(true)
        }
        // The safe cast skips the sync when `active` is not a `RouterSyncModel`.
        scope.launch { (active as? RouterSyncModel)?.sync() }
    }

    private fun DisposableEffectScope.trackPlacement(dialogWindow: DialogWindowScope): DisposableEffectResult {
        // Keeps the dialog in its corner whenever its size changes
        val listener = object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                placeDialog(dialogWindow)
            }
        }
        dialogWindow.window.addComponentListener(listener)
        // The listener only fires on later resizes, so the first placement is done here.
        placeDialog(dialogWindow)
        // Removing the listener stops stale listeners piling up on the same window.
        return onDispose { dialogWindow.window.removeComponentListener(listener) }
    }

    @Composable
    private fun PanelContent(
        rounded: MutableState<Boolean>,
        maxHeight: Dp,
        state: State<RouterSyncModel.State>,
        demoModel: State<RouterSyncModel?>,
        update: State<AvailableUpdate?>,
        syncing: State<Boolean>,
        syncingPasswords: State<Boolean>,
    ) {
        PanelFrame(!rounded.value) {
            Panel(
                state.value,
                panelActions,
                listMessage,
                demoModel.value != null,
                maxHeight,
                update.value,
                // Password syncing is only shown for the real model
                demoModel.value == null && syncing.value && syncingPasswords.value,
            )
        }
    }
}
