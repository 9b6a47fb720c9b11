package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import com.evdevik.routersync.core.DriveSyncController
import com.evdevik.routersync.core.RouterSyncModel
import java.awt.Dimension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part of the RouterSyncDesktop class: the composable content for
// the panel dialog, the tray menu, the settings window and the pro window.
//
// Members used here, declared in other parts:
//   internal val settingsCloseAsked: Int
//   private val settingsRaise: Int
//   internal val passwordRequest: PasswordRequest?
//   internal val askRequest: AskRequest?
//   internal val nearbyVisible: Boolean
//   internal val portalVisible: Boolean
//   internal val networkToUse: String?
//   internal val launchAtLogin: Boolean
//   internal fun activateLicense(text: String): ProLicense?
//   @Composable internal fun ColumnScope.TrayItems(state: RouterSyncModel.State, close: () -> Unit)
//   internal fun hidePanel()
//   private fun dialogEffect(dialogWindow: DialogWindowScope, scope: DisposableEffectScope): DisposableEffectResult
//   @Composable private fun panelContent(rounded: MutableState<Boolean>, maxHeight: Float, state: State<RouterSyncModel.State>, demoModel: State<RouterSyncModel?>, update: State<Boolean>, syncing: State<Boolean>, syncingPasswords: State<Boolean>)
class RouterSyncDesktop {
    private val scope: CoroutineScope
    private val drive: DriveSyncController
    private var settingsNew by mutableStateOf(false)
    private var revokedState by mutableStateOf(false)
    private val settingsActions: SettingsActions

    @Composable
    private fun DialogWindowScope.panelWindowContent(
        maxHeight: Float,
        state: State<RouterSyncModel.State>,
        demoModel: State<RouterSyncModel?>,
        update: State<Boolean>,
        syncing: State<Boolean>,
        syncingPasswords: State<Boolean>,
    ) {
        val rounded = remember { mutableStateOf(false) }
        // Keyed on Unit, so dialogEffect runs once when this content enters composition and its
        // result is disposed when the content leaves.
        DisposableEffect(Unit) { dialogEffect(this@panelWindowContent, this) }
        LaunchedEffect(Unit) {
            // Rounded stays false until applyRoundedCorners returns, so the panel first draws
            // without rounded corners and then switches to whatever that call reports.
            rounded.value = applyRoundedCorners(window)
        }
        FlyoutDismissal(
            window,
            // True while a prompt or sheet of the panel is showing.
            {
                passwordRequest != null || askRequest != null || nearbyVisible ||
                    networkToUse != null || portalVisible
            },
            { hidePanel() },
        )
        PanelTheme {
            panelContent(rounded, maxHeight, state, demoModel, update, syncing, syncingPasswords)
        }
    }

    @Composable
    private fun ColumnScope.trayMenuContent(close: () -> Unit, state: State<RouterSyncModel.State>) {
        TrayItems(state.value, close)
    }

    @Composable
    private fun FrameWindowScope.settingsWindowContent(
        state: State<RouterSyncModel.State>,
        demoModel: State<RouterSyncModel?>,
    ) {
        window.minimumSize = Dimension(560, 480)
        // Runs on first composition and again whenever settingsRaise changes, so changing that
        // value brings an already open settings window to the front.
        LaunchedEffect(settingsRaise) {
            window.toFront()
        }
        FluentTheme {
            val fluent = LocalFluent.current
            NativeTitleBar(window, fluent.dark, fluent.background)
            val enabled by drive.enabled.collectAsState()
            val passwords by drive.passwords.collectAsState()
            val status by drive.status.collectAsState()
            SettingsContent(
                state.value,
                settingsNew,
                launchAtLogin,
                settingsActions,
                // The demo model has no drive sync to show.
                if (demoModel.value != null) null else DriveSyncUi(
                    enabled,
                    passwords,
                    status,
                    { on -> scope.launch { if (on) drive.enable() else drive.disable() } },
                    drive::setPasswords,
                    { scope.launch { drive.syncNow(true) } },
                ),
                WindowsShell.isPackaged(),
                settingsCloseAsked,
            )
        }
    }

    @Composable
    private fun FrameWindowScope.proWindowContent(
        realState: State<RouterSyncModel.State>,
        demoModel: State<RouterSyncModel?>,
        state: State<RouterSyncModel.State>,
    ) {
        val fluent = LocalFluent.current
        NativeTitleBar(window, fluent.dark, fluent.background)
        // Pro status, license and the revoked notice come from realState, so a demo model cannot
        // change them; only band tuning support follows the shown state.
        ProContent(
            realState.value.isPro,
            realState.value.license,
            { WindowsShell.open("https://routersync.example/buy") },
            { activateLicense(it) != null },
            demoModel.value != null,
            !realState.value.isPro && (revokedState || realState.value.revokedLicense != null),
            state.value.supportsBandTuning,
        )
    }

    private companion object
}
