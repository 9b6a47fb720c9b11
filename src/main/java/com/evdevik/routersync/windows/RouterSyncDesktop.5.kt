package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberWindowState
import com.evdevik.routersync.core.DemoSession
import com.evdevik.routersync.core.DriveSyncController
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class RouterSyncDesktop {

    private val model = RouterSyncModel(createPlatform())

    /**
     * SupervisorJob keeps one failing launch from cancelling the scope and the other jobs on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val updates = UpdateCheck(scope)

    private val demo = DemoSession(createPlatform(), scope)

    private val drive = DriveSyncController(DriveSync(), createPlatform())

    private var settingsVisible by mutableStateOf(false)

    /**
     * This is a counter rather than a flag, so every close request changes the value, even a
     * repeated one.
     */
    internal var settingsCloseAsked by mutableStateOf(0)

    private var proVisible by mutableStateOf(false)

    @Composable
    fun Content(application: ApplicationScope) {
        val demoModel by demo.model.collectAsState()
        // When a demo session exposes a model, the tray panel, settings and nearby views show it
        // instead of the real one. The real model is still collected below for the windows that
        // must always act on it.
        val live = demoModel ?: model
        val s by live.state.collectAsState()
        val realState by model.state.collectAsState()
        val available by updates.available.collectAsState()
        val driveOn by drive.enabled.collectAsState()
        val driveBusy by drive.passwords.collectAsState()

        if (panelVisible) {
            // Alta quanto l'area di lavoro dello schermo, meno un piccolo
            // margine, e mai sotto i 240 dp.
            val panelHeight = remember { (workAreaHeight() - 24 - 2).coerceAtLeast(240).dp }
            DialogWindow(
                onCloseRequest = { hidePanel() },
                state = rememberDialogState(
                    size = DpSize(362.dp, Dp.Unspecified)
                ),
                title = "RouterSync",
                icon = appIcon,
                undecorated = true,
                resizable = false,
                alwaysOnTop = true,
                onPreviewKeyEvent = ::onKeyEventPanel
            ) {
                // The dialog height is unspecified, so it follows the content, and this box caps
                // it. For example, a 1000 dp work area gives 974 dp, and a 200 dp one is raised to
                // 240 dp.
                Box(Modifier.heightIn(max = panelHeight).background(C.backgroundSecondary)) {
                    PanelContent(
                        model = live,
                        displayName = s.settings.displayName,
                        availableUpdate = available,
                        checkOn = remember(driveOn) { updates.checkNow(driveOn) },
                        syncOn = driveOn,
                        syncBusy = driveBusy,
                        syncSupported = drive.status.value != com.evdevik.routersync.core.SyncStatus.Unavailable,
                        onSyncOnChange = ::toggleDriveSync,
                        forgetPassword = { ssid -> drive.forgetOne(ssid) }
                    )
                }
            }
        }

        trayMenu?.let { request ->
            // Chiude solo il menu che l'ha aperta, non uno più recente.
            val close: () -> Unit = { if (trayMenu === request) trayMenu = null }
            TrayMenu(request.at, appIcon, close) {
                // This entry appears only when Auto.nearExceeded holds for the current known
                // networks.
                if (Auto.nearExceeded(s.knownNetworks)) CoreItem(
                    L("📶 Vicino a te…", "📶 Nearby networks…"),
                    onClick = {
                        close()
                        nearbyVisible = true
                    }
                )
                CoreItem(L("Impostazioni…", "Settings…"), onClick = {
                    close()
                    settingsVisible = true
                })
                // exitProcess ends the JVM at once, without cancelling scope or closing windows
                // first.
                CoreItem(L("Chiudi", "Quit"), onClick = { kotlin.system.exitProcess(0) })
            }
        }

        if (settingsVisible) {
            // Closing the window only bumps settingsCloseAsked. The window stays open until
            // settingsVisible is cleared.
            Window(
                onCloseRequest = { settingsCloseAsked += 1 },
                title = L("Impostazioni di RouterSync", "RouterSync settings"),
                icon = appIcon,
                state = rememberWindowState(
                    size = DpSize(700.dp, fitHeight(820).dp),
                    position = WindowPosition(Alignment.Center)
                )
            ) {
                SettingsContent(
                    settings = s.settings,
                    onChange = { scope.launch { live.updateSettings(it) } },
                    onBack = {},
                    onQuit = { kotlin.system.exitProcess(0) },
                    onClose = { settingsCloseAsked += 1 }
                )
            }
        }
        if (proVisible) {
            Window(
                onCloseRequest = { proVisible = false },
                title = "RouterSync Pro",
                icon = appIcon,
                state = rememberWindowState(
                    size = DpSize(480.dp, fitHeight(660).dp),
                    position = WindowPosition(Alignment.Center)
                )
            ) {
                // Pro uses the real model and state even while a demo is running.
                ProStageContent(
                    realModel = model,
                    settings = realState.settings,
                    onSettings = { scope.launch { model.updateSettings(it) } }
                )
            }
        }
        setup?.let { wizard ->
            Window(
                onCloseRequest = { setup = null },
                title = L("Configura RouterSync", "Set up RouterSync"),
                icon = appIcon,
                state = rememberWindowState(
                    size = DpSize(560.dp, fitHeight(640).dp),
                    position = WindowPosition(Alignment.Center)
                )
            ) {
                SetupFlow(
                    wizard = wizard,
                    settings = realState.settings,
                    scope = scope,
                    onFinish = { setup = null }
                )
            }
        }
        passwordRequest?.let { request ->
            PasswordDialog(request, appIcon)
        }
        askRequest?.let { request ->
            AskDialog(request, appIcon)
        }
        networkToUse?.let { ssid ->
            UseKnownDialog(
                ssid,
                appIcon,
                {
                    // The dialog and the list message are cleared before the launch, so the dialog
                    // disappears without waiting for useKnown. useKnown always runs on the real
                    // model.
                    networkToUse = null
                    listMessage = null
                    scope.launch { model.useKnown(ssid) }
                },
                { networkToUse = null }
            )
        }
        if (nearbyVisible) {
            NearbyDialog(
                live,
                s.settings.displayName,
                appIcon,
                ::shareWithNearby,
                ::scanNearby,
                { nearbyVisible = false }
            )
        }
        if (portalVisible) {
            DialogWindow(
                onCloseRequest = { portalVisible = false },
                state = rememberDialogState(
                    size = DpSize(420.dp, 480.dp)
                ),
                title = "Hotel Roma",
                icon = appIcon,
                resizable = false,
                alwaysOnTop = true
            ) {
                PortalContent(onClose = { portalVisible = false })
            }
        }
    }

    private companion object
}
