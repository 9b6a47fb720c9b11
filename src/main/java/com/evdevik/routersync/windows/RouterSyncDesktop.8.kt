package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import com.evdevik.routersync.core.Demo
import com.evdevik.routersync.core.DemoSession
import com.evdevik.routersync.core.KeyValueStore
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.ui.DemoPortalPage
import java.awt.Dimension
import java.awt.SystemTray
import java.awt.TrayIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal class RouterSyncDesktop {

    private val model: RouterSyncModel

    private val devicePrefs: KeyValueStore

    private val scope: CoroutineScope

    private val demo: DemoSession

    private var hiddenAt = 0L

    private var tray: TrayIcon? = null

    private val setupActions: SetupActions

    /**
     * Volatile because it is written outside the polling loop, which must see the new value.
     */
    @Volatile
    private var watchCloselyUntil = 0L

    @Volatile
    private var loginBalloonAt = 0L

    private val loginPageOpened: Channel<Unit>

    private var demoChosen: Boolean
        get() = devicePrefs.getBoolean("setup.demoChosen", false)
        set(value) = devicePrefs.putBoolean("setup.demoChosen", value)

    @Composable
    private fun FrameWindowScope.proWindowContent(
        realState: State<RouterSyncModel.State>,
        demoModel: State<*>,
        state: State<*>,
    ) {
        // Bring the window to the front whenever a raise is requested.
        LaunchedEffect(proRaise) {
            window.toFront()
        }

        FluentTheme {
            proWindowBody(realState, demoModel, state)
        }
    }

    // ── Setup wizard ─────────────────────────────────────────────────────────────────────

    @Composable
    private fun FrameWindowScope.setupWindowContent(wizard: SetupWizard, realState: State<RouterSyncModel.State>) {
        // The setup page wants room; size the window to it before first paint.
        window.minimumSize = Dimension(560, fitHeight(640))
        // Bring the window to the front whenever a raise is requested.
        LaunchedEffect(setupRaise) {
            window.toFront()
        }
        FluentTheme {
            val fluent = LocalFluent.current
            NativeTitleBar(window, fluent.dark, fluent.background)
            SetupContent(wizard, launchAtLogin, WindowsShell.isPackaged(), setupActions, realState.value.networkIssue == RouterSyncError.LocationDenied)
        }
    }

    @Composable
    private fun DialogWindowScope.portalDialogContent() {
        DemoPortalPage({
            portalVisible = false
            scope.launch { active.checkInternet() }
            Unit
        }, Modifier.fillMaxSize())
    }

    /** Polls for a captive portal asking to sign in again, more often while watching closely. */
    private suspend fun watchHotelLogin() {
        while (true) {
            val closely = System.currentTimeMillis() < watchCloselyUntil
            // Wake early when the sign-in page has been opened.
            withTimeoutOrNull(if (closely) 4000L else 90000L) {
                loginPageOpened.receive()
            }
            // Skip the check while the model is busy or the demo runs.
            if (model.current.isWorking || demo.isActive) continue
            // Read again after the wait, since opening the sign-in page may have started the close
            // watch in the meantime.
            val watchingClosely = System.currentTimeMillis() < watchCloselyUntil
            if (!watchingClosely && !model.current.isPro) continue
            model.refreshNetwork()
            if (!model.current.isOnRouterWiFi) continue
            // Captured before checkInternet, so comparing it with the later value shows a change
            // of state, not just the state.
            val neededLogin = model.current.needsHotelLogin
            model.checkInternet()
            val hotelNetwork = model.current.hotelNetwork
            // Notify only when the network goes from signed in to needing sign-in, and only for
            // Pro.
            if (!neededLogin && model.current.needsHotelLogin && hotelNetwork != null && model.current.isPro) {
                loginBalloonAt = System.currentTimeMillis()
                notify(
                    L("\u00ab$hotelNetwork\u00bb chiede di nuovo l'accesso", "\u201c$hotelNetwork\u201d asks you to sign in again"),
                    L("Clicca qui per aprire la pagina di accesso dell'hotel.", "Click here to open the hotel's sign-in page."),
                )
            } else if (neededLogin && !model.current.needsHotelLogin && !model.current.isOnBackup) {
                // Sign-in went through, so the wait goes back to the 90 s interval.
                watchCloselyUntil = 0L
                if (watchingClosely) {
                    notify(
                        L("Di nuovo online", "Online again"),
                        L(
                            "L'hotel ha accettato l'accesso: tutti i dispositivi sul router navigano.",
                            "The hotel accepted the sign-in: every device on the router is online.",
                        ),
                    )
                }
            }
        }
    }

    private fun togglePanel() {
        // Ignore a click that arrives right after the panel was hidden.
        if (!panelVisible && System.currentTimeMillis() - hiddenAt < 600L) return
        if (panelVisible) {
            panelVisible = false
            return
        }
        showPanel()
    }

    private fun quit() {
        // A failure to remove the tray icon is ignored, so the model still stops.
        tray?.let { icon -> runCatching { SystemTray.getSystemTray().remove(icon) } }
        scope.launch { model.stop() }
    }

    private fun openHotelLogin() {
        // The demo portal opens in the in-app dialog and starts no close watch.
        if (Demo.isPortal(active.current.hotelLoginURL)) {
            portalVisible = true
            return
        }
        WindowsShell.open(model.current.hotelLoginURL)
        // Poll every 4 s for the next 5 minutes (300000 ms) to catch the moment the hotel accepts
        // the sign-in.
        watchCloselyUntil = System.currentTimeMillis() + 300000L
        // trySend does not suspend. It wakes the polling loop, so the first check runs without
        // waiting out the long interval.
        loginPageOpened.trySend(Unit)
    }

    private fun openProWindow() {
        hidePanel()
        proVisible = true
        // Changing the key restarts the LaunchedEffect, which raises the window even when it is
        // already open.
        proRaise++
    }

    private companion object
}
