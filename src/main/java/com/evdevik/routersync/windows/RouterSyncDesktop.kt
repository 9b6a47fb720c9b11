package com.evdevik.routersync.windows

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.evdevik.routersync.core.DemoSession
import com.evdevik.routersync.core.DriveSyncController
import com.evdevik.routersync.core.GoogleAuth
import com.evdevik.routersync.core.KeyValueStore
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.core.SettingsStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image

class RouterSyncDesktop private constructor(
    private val wifi: WindowsWiFi?,
    val model: RouterSyncModel,
    private val devicePrefs: KeyValueStore,
    googleAuth: GoogleAuth,
    val scope: CoroutineScope,
    internal val updates: UpdateCheck = UpdateCheck(devicePrefs),
    private val fetchRevoked: suspend () -> List<String> = { fetchRevokedLicenses() },
) {
    internal val demo = DemoSession()
    // Drive sync is bound to the real model, never to the demo one.
    val drive = DriveSyncController(model, googleAuth, devicePrefs, scope)

    /** Production entry — wires the real Wi-Fi layer and settings store. */
    constructor() : this(if (isWindows()) WindowsWiFi() else null)

    // Off Windows there is no Wi-Fi layer, so the model gets NoWiFi. The SupervisorJob means one
    // failed launch doesn't cancel the others, and work runs on Main because it writes Compose
    // state.
    private constructor(wifi: WindowsWiFi?) : this(
        wifi,
        RouterSyncModel(
            platform = wifi ?: NoWiFi,
            store = SettingsStore(
                FileKeyValueStore(File(appDataDir, "settings.properties")),
                DpapiSecretStore(File(appDataDir, "secrets.properties")),
            ),
            verifyLicense = { license -> ProLicense.verify(license) },
        ),
        devicePrefs = FileKeyValueStore(File(appDataDir, "device.properties")),
        googleAuth = WindowsGoogleAuth(DpapiSecretStore(File(appDataDir, "google.properties"))),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    )

    /** What the panel shows — the demo session's model while demo is running. */
    internal val active: RouterSyncModel get() = demo.model.value ?: model

    /** Whether this device's licence is revoked; persisted in the device prefs. */
    private var revokedState by mutableStateOf(devicePrefs.getBoolean(KEY_LICENSE_REVOKED))

    // The setter writes the state and the device prefs together, so a revoked licence is still
    // revoked after a restart.
    private var licenseRevoked: Boolean
        get() = revokedState
        set(value) {
            revokedState = value
            devicePrefs.putBoolean(KEY_LICENSE_REVOKED, value)
        }

    /** The password ask, while one's open. */
    internal var passwordRequest by mutableStateOf<PasswordRequest?>(null)
        // Only this class can open or close an ask.
        private set

    /** The yes/no ask, while one's open. */
    internal var askRequest by mutableStateOf<AskRequest?>(null)
        private set

    /** The nearby-networks window, opened from the panel. */
    internal var nearbyVisible by mutableStateOf(false)

    private var settingsVisible by mutableStateOf(false)
    private var settingsNew by mutableStateOf(false) // open settings straight to "add a router"
    private var settingsRaise by mutableStateOf(0)
    internal var settingsCloseAsked by mutableStateOf(0)

    /** The Pro window, opened from the panel. */
    private var proVisible by mutableStateOf(false)
    private var proRaise by mutableStateOf(0)
    internal var panelVisible by mutableStateOf(true)
        private set
    internal var portalVisible by mutableStateOf(false)
    internal var networkToUse by mutableStateOf<String?>(null)
    private var listMessage by mutableStateOf<String?>(null)
    private var hiddenAt: Long = 0L
    internal var launchAtLogin by mutableStateOf(WindowsShell.getLaunchAtLogin())
    private var tray: java.awt.TrayIcon? = null
    private var trayMenu by mutableStateOf<Any?>(null)

    // The setup wizard, while it's open; null once it's dismissed.
    private var setup by mutableStateOf<SetupWizard?>(null)
    private var setupRaise by mutableStateOf(0)

    // The app icon, decoded once from icon.png.
    private val appIcon by lazy {
        // Decoded on first use, and then kept.
        BitmapPainter(Image.makeFromEncoded(resourceBytes("icon.png")).toComposeImageBitmap())
    }

    // Each action clears `setup` first, which closes the wizard before the panel is shown.
    private val setupActions: SetupActions = object : SetupActions {
        override fun startDemo() {
            setup = null
            panelActions.startDemo()
            showPanel()
        }

        override fun done() {
            setup = null
            showPanel()
        }

        override fun setLaunchAtLogin(on: Boolean) {
            settingsActions.setLaunchAtLogin(on)
        }

        override fun openStartupSettings() {
            settingsActions.openStartupSettings()
        }

        override fun openLocationSettings() {
            WindowsShell.open("ms-settings:privacy-location")
        }
    }

    // @Volatile because this is read and written from more than one thread.
    @Volatile
    private var watchCloselyUntil = 0L

    @Volatile
    private var loginBalloonAt = 0L

    // CONFLATED keeps only the latest signal, so several openings before a read count as one.
    private val loginPageOpened = Channel<Unit>(Channel.CONFLATED)

    // The tray icon's native right-click menu.
    private var nativeMenu: NativeTrayMenu? = null

    internal val panelActions: PanelActions = object : PanelActions {
        override fun handOff() {
            listMessage = null
            // `active` is read when this is called, so during the demo the hand-off goes to the
            // demo model.
            scope.launch { active.handOff() }
        }

        override fun recover(recovery: RouterSyncError.Recovery) {
            when (recovery) {
                // RETRY goes through handOff, so it also clears the list message.
                RouterSyncError.Recovery.RETRY -> handOff()
                RouterSyncError.Recovery.ENTER_PASSWORD -> {
                    scope.launch { handOffWithPassword() }
                }
                RouterSyncError.Recovery.OPEN_SETTINGS -> setUp()
                RouterSyncError.Recovery.OPEN_LOCATION_SETTINGS ->
                    WindowsShell.open("ms-settings:privacy-location")
                RouterSyncError.Recovery.OPEN_SYSTEM_SETTINGS ->
                    WindowsShell.open("ms-settings:privacy-location")
                RouterSyncError.Recovery.OPEN_ROUTER_PANEL ->
                    WindowsShell.open(active.current.settings.adminURL)
                RouterSyncError.Recovery.NONE -> active.dismissResult()
            }
        }

        override fun pickNetwork() {
            nearbyVisible = true
        }

        override fun dismiss() {
            active.dismissResult()
        }

        override fun cancelHandoff() {
            active.cancelHandoff()
        }

        override fun openLoginPage() {
            openHotelLogin()
        }

        override fun reconnectHotel() {
            scope.launch { active.reconnectHotel() }
        }

        override fun useKnown(ssid: String) {
            networkToUse = ssid
        }

        override fun forget(ssid: String) {
            listMessage = null
            scope.launch { active.forget(ssid) }
        }

        override fun setVPN(on: Boolean) {
            scope.launch { active.setVPN(on) }
        }

        override fun switchRouter(id: String) {
            // This acts on the real model, not `active`, so it still switches routers while the
            // demo runs.
            scope.launch { model.switchRouter(id) }
        }

        override fun addRouter() {
            settingsNew = true
            openSettingsWindow()
        }

        override fun setUp() {
            // The wizard opens only when the real model still needs setup and no demo is running.
            // Otherwise this falls through to Settings.
            if (model.current.needsSetup && !demo.isActive) {
                openSetup()
                return
            }
            showSettings()
        }

        override fun setUpAgain() {
            // The demo is left first, so the panel is back on the real model before the wizard
            // opens.
            if (demo.isActive) {
                leaveDemo()
            }
            openSetup()
        }

        override fun showSettings() {
            settingsNew = false
            openSettingsWindow()
        }

        override fun showPro() {
            openProWindow()
        }

        override fun openPanel() {
            WindowsShell.open(active.current.settings.adminURL)
        }

        override fun refresh() {
            scope.launch { active.refresh() }
        }

        override fun retrySignIn() {
            scope.launch { active.retryRouterSignIn() }
        }

        override fun openUpdate(update: AvailableUpdate) {
            // Only links that pass isSiteDownload are opened. Any other update URL is ignored.
            if (UpdateCheck.isSiteDownload(update.url)) {
                WindowsShell.open(update.url)
            }
        }

        override fun quit() {
            this@RouterSyncDesktop.quit()
        }

        override fun startDemo() {
            listMessage = null
            demoChosen = true
            demo.start()
            // The demo model gets a first refresh right after start. If it is already null,
            // nothing runs.
            scope.launch { demo.model.value?.refresh() }
        }

        override fun leaveDemo() {
            // Everything opened or picked while in the demo is cleared, then the real model is
            // refreshed so the panel doesn't show stale state.
            demo.stop()
            portalVisible = false
            nearbyVisible = false
            networkToUse = null
            listMessage = null
            scope.launch { model.refresh() }
        }
    }

    internal val settingsActions: SettingsActions = object : SettingsActions {
        // The shell is changed first. If that throws, the toggle keeps its old value.
        override fun setLaunchAtLogin(on: Boolean) {
            WindowsShell.setLaunchAtLogin(on)
            launchAtLogin = on
        }

        override fun openStartupSettings() {
            WindowsShell.open("ms-settings:startupapps")
        }
    }

    private companion object {
        private const val KEY_LICENSE_REVOKED = "license.revoked"
    }
}
