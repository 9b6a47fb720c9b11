package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberWindowState
import com.evdevik.routersync.core.AutoMode
import com.evdevik.routersync.core.Demo
import com.evdevik.routersync.core.DemoSession
import com.evdevik.routersync.core.DriveSyncController
import com.evdevik.routersync.core.GoogleAuth
import com.evdevik.routersync.core.HandoffTarget
import com.evdevik.routersync.core.KeyValueStore
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.ProLicense
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.core.SettingsStore
import com.evdevik.routersync.ui.DemoPortalPage
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.skia.Image

class RouterSyncDesktop internal constructor(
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
    constructor() : this(if (isWindows || java.lang.Boolean.getBoolean("routersync.wlanapi")) WindowsWiFi() else null)

    // Off Windows there is no Wi-Fi layer, so the model gets NoWiFi, unless the system property
    // `routersync.wlanapi` is true: then JNA loads the wlanapi stand-in (stubs/wlanapi). The
    // SupervisorJob means one failed launch doesn't cancel the others, and work runs on Main
    // because it writes Compose state.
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

    internal var settingsVisible by mutableStateOf(false)
    private var settingsNew by mutableStateOf(false) // open settings straight to "add a router"
    private var settingsRaise by mutableStateOf(0)
    internal var settingsCloseAsked by mutableStateOf(0)

    /** The Pro window, opened from the panel. */
    internal var proVisible by mutableStateOf(false)
    private var proRaise by mutableStateOf(0)
    internal var panelVisible by mutableStateOf(true)
        private set
    internal var portalVisible by mutableStateOf(false)
    internal var networkToUse by mutableStateOf<String?>(null)
    private var listMessage by mutableStateOf<String?>(null)
    private var hiddenAt: Long = 0L
    internal var launchAtLogin by mutableStateOf(WindowsShell.getLaunchAtLogin())
    private var tray: TrayIcon? = null

    // The app icon, decoded once from icon.png.
    private val appIcon by lazy {
        // Decoded on first use, and then kept.
        BitmapPainter(Image.makeFromEncoded(resourceBytes("icon.png")).toComposeImageBitmap())
    }

    private var demoChosen: Boolean
        get() = devicePrefs.getBoolean("setup.demoChosen")
        set(value) = devicePrefs.putBoolean("setup.demoChosen", value)

    internal var trayMenu: TrayMenuRequest? by mutableStateOf(null)

    // The setup wizard, while it's open; null once it's dismissed.
    internal var setup: SetupWizard? by mutableStateOf(null)
        private set

    private var setupRaise by mutableStateOf(0)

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

        override fun onSetupSaved(settings: RouterSettings) {
            applySetup(settings)
        }
    }

    // Shared with every save of the open wizard: whether launch at login was already switched
    // on for it. Set anew for each new wizard.
    private var startupSet = false

    // @Volatile because this is read and written from more than one thread.
    @Volatile
    private var watchCloselyUntil = 0L

    @Volatile
    private var loginBalloonAt = 0L

    // When the tray icon was last pressed, shared by its action and mouse listeners.
    internal var lastTrayPress = 0L

    // CONFLATED keeps only the latest signal, so several openings before a read count as one.
    private val loginPageOpened = Channel<Unit>(Channel.CONFLATED)

    // The tray icon's native right-click menu.
    private var nativeMenu: NativeTrayMenu? = null

    internal val panelActions: PanelActions = object : PanelActions {
        override fun handOff() {
            listMessage = null
            // `active` is read when this is called, so during the demo the hand-off goes to the
            // demo model. The result is announced from the tray when the panel is hidden.
            scope.launch {
                active.handOff(prompt = ::askPassword)
                // Runs only after the hand-off completes, and is skipped while the panel is visible.
                if (!panelVisible) announce()
            }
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
                    WindowsShell.open("ms-settings:network-wifi")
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
            scope.launch { active.reconnectHotelNetwork() }
        }

        override fun useKnown(ssid: String) {
            networkToUse = ssid
        }

        override fun forget(ssid: String) {
            listMessage = null
            // A non-null result is an error; null leaves listMessage unchanged.
            scope.launch { active.forget(ssid)?.let { listMessage = it.message } }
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

        // Refresh router state — or retry router sign-in when sign-in is blocked.
        override fun refresh() {
            scope.launch {
                // Read active once so the check and the call hit one model.
                val model = active
                if (model.current.routerSignInBlocked) {
                    model.retryRouterSignIn()
                } else {
                    model.refresh()
                }
            }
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

    internal val settingsActions: SettingsActions = RouterSyncDesktopSettingsActions(this)

    fun handle(arguments: List<String>, atStartup: Boolean) {
        if (atStartup && arguments.contains("--background")) {
            panelVisible = false
        }
        // At startup the setup wizard may open by itself. A "--background" launch passes atLogin
        // as true, and the panel stays hidden either way.
        if (atStartup && opensSetup(arguments.contains("--background"))) {
            panelVisible = false
            openSetup()
        }
        // A later launch with "--show" opens the pending setup instead of the panel. It is never
        // treated as a login start.
        if (!atStartup && arguments.any { it == "--show" }) {
            if (opensSetup(false)) {
                openSetup()
            } else {
                showPanel()
            }
        }
        if (arguments.contains("--menu")) {
            panelVisible = false
            trayMenu = TrayMenuRequest(null)
        }
        if (arguments.contains("--settings")) {
            settingsNew = false
            settingsVisible = true
        }
        // A "routersync:" link carries a license key to activate
        val link = arguments.firstOrNull { it.startsWith("routersync:") }
        if (link != null) {
            val license = activateLicense(link)
            notify(
                if (license != null) L("RouterSync Pro è attivo", "RouterSync Pro is active")
                else L("Chiave di licenza non valida", "License key not valid"),
                if (license != null)
                    L(
                        "Grazie. Licenza di ${license.email}: Pro è attivo su questo PC.",
                        "Thank you. Licensed to ${license.email}: Pro is active on this PC."
                    )
                else
                    L(
                        "Apri RouterSync › RouterSync Pro e incolla la chiave che trovi nell'email.",
                        "Open RouterSync › RouterSync Pro and paste the key from the email."
                    )
            )
            if (license != null) {
                proVisible = true
            }
            return
        }
    }

    internal fun activateLicense(text: String): ProLicense? {
        val license = model.activateLicense(text) ?: return null
        // Clears the revoked flag as soon as a key is accepted. The revocation check then runs in
        // the background, so this returns before it finishes.
        licenseRevoked = false
        scope.launch {
            checkLicense()
        }
        return license
    }

    internal suspend fun checkLicense(fetch: suspend () -> List<String> = fetchRevoked) {
        val before = model.current.license
        model.checkLicenseRevocation(fetch = fetch)
        // Notifies only when a license was present before the check and is gone after it. With no
        // license, nothing is shown.
        if (before != null && model.current.license == null) {
            licenseRevoked = true
            notify(L("RouterSync Pro è spento", "RouterSync Pro is off"), ProLicense.REVOKED_TEXT)
        }
    }

    private fun opensSetup(atLogin: Boolean): Boolean =
        SetupWizard.opensBySelf(model.current.needsSetup, demo.isActive, demoChosen, atLogin)

    private fun openSetup() {
        hidePanel()
        // Reuses an open wizard rather than building a second one.
        if (setup == null) {
            setup = makeSetup()
        }
        // The counter changes state on every call, even when the wizard already exists.
        setupRaise += 1
    }

    private fun makeSetup(): SetupWizard {
        // This flag is shared with every save callback of this wizard. It starts true unless
        // setup is still needed.
        startupSet = !model.current.needsSetup
        // The wizard tests, reads the network and saves through the model, then calls
        // setupActions.onSetupSaved.
        return SetupWizard(model, setupActions)
    }

    fun showPanel() {
        panelVisible = true
        scope.launch {
            // Sync starts only after the refresh completes.
            active.refresh()
            drive.syncNow()
        }
    }

    fun start() {
        if (SystemTray.isSupported()) {
            val icon = ImageIO.read(ByteArrayInputStream(resourceBytes("tray.png")))
            val menu = NativeTrayMenu(
                onOpen = { scope.launch { showPanel() } },
                onHandOff = { scope.launch { handOffFromTray() } },
                onSettings = { scope.launch { settingsNew = false; openSettingsWindow() } },
                onQuit = { scope.launch { quit() } },
            )
            menu.update(active.current)
            nativeMenu = menu
            val trayIcon = TrayIcon(icon, trayTooltip(active.current)).apply {
                isImageAutoSize = true
                addActionListener {
                    // Hotel-login balloon shown recently and login still needed: open the login
                    val now = System.currentTimeMillis()
                    // For 120,000 ms (two minutes) after the balloon, an icon action opens the
                    // hotel login instead of toggling the panel, but only while the model still
                    // reports a login is needed.
                    if (now - loginBalloonAt < 120000 && model.current.needsHotelLogin) {
                        scope.launch { openHotelLogin() }
                        return@addActionListener
                    }
                    // Ignore the action right after a click, which has toggled the panel already
                    if (now - lastTrayPress < 800) return@addActionListener
                    scope.launch { togglePanel() }
                }
                // A left click toggles the panel; a right click opens the tray menu.
                addMouseListener(TrayIconMouseListener(this@RouterSyncDesktop, this))
            }
            // A failed add is ignored, yet tray is still assigned, so the menu loop below keeps
            // working on it.
            runCatching { SystemTray.getSystemTray().add(trayIcon) }
            tray = trayIcon
        }

        // Initial refresh
        scope.launch { model.refresh() }
        // Watch for hotel Wi-Fi login
        scope.launch { watchHotelLogin() }
        // Entitlement check + updates, every 3 hours
        scope.launch {
            while (true) {
                checkLicense()
                updates.checkIfDue()
                // 3 × 3,600,000 ms = 10,800,000 ms. The first check runs at startup.
                delay(3 * 3600_000L)           // 3h
            }
        }
        // Drive sync
        drive.start()
        // Every 2 minutes: refresh unless busy or in demo, then Drive sync
        scope.launch {
            while (true) {
                // Delay comes first because start() already launched an initial refresh. Drive
                // sync runs on every cycle, even when the refresh is skipped.
                delay(120_000L)
                if (!model.current.isWorking && !model.current.isFinishing && !demo.isActive) model.refresh()
                drive.syncNow()
            }
        }

        // Follow demo mode changes
        scope.launch {
            // collectLatest cancels an unfinished watchState when a newer demo state arrives.
            demo.model.collectLatest { demoState ->
                watchState(demoState)
            }
        }

        // Attach the native popup menu while a screen reader runs, and detach it when it stops
        scope.launch {
            while (true) {
                val want = withContext(Dispatchers.IO) { WindowsAccessibility.screenReaderRunning() }
                val t = tray
                if (t != null) {
                    val newMenu = if (want) nativeMenu?.menu else null
                    // Assign only on change, so the menu is not reset on every 3 s poll.
                    if (t.popupMenu != newMenu) t.popupMenu = newMenu
                }
                delay(3_000)
            }
        }
        // Watch for network changes and offer a better network when useful;
        // without Wi-Fi access there is nothing to poll.
        val wifi = this.wifi ?: return
        scope.launch {
            // Baseline taken before the loop, so the network present at startup triggers no
            // refresh or offer.
            var lastNet: String? = withContext(Dispatchers.IO) { wifi.currentSSID() }
            delay(4_000)
            while (true) {
                val net = withContext(Dispatchers.IO) { wifi.currentSSID() }
                if (net != lastNet) {
                    lastNet = net
                    // In demo mode the change is recorded but not acted on.
                    if (!demo.isActive) {
                        delay(4_000)            // let the network transition settle
                        model.refresh()
                        offerIfUseful(wifi)
                    }
                }
                delay(4_000)
            }
        }
    }

    /**
     * A non-null demoModel replaces the live model; tray and menu updates are skipped while they are
     * null.
     */
    private suspend fun watchState(demoModel: RouterSyncModel?) {
        (
            demoModel?: model
            ).state.collect { s ->
            tray?.setToolTip(trayTooltip(s))
            nativeMenu?.update(s)
        }
    }

    // ── hand-off firing ────────────────────────────────────

    /**
     * Decides whether the current network qualifies, notes it as offered, then
     * applies the auto mode: nothing while off, a prompt while ask, a hand-off
     * straight away while automatic.
     */
    private suspend fun offerIfUseful(wifi: WindowsWiFi) {
        // The network a hand-off would be offered for, if any.
        val ssid = model.autoHandoffCandidate() ?: return

        // Only offer when the configured network is in range.
        val savedAddress = model.current.settings.trimmedSSID
        if (!wifi.isVisible(savedAddress)) return

        // The user may have left the network while the check above ran; never
        // act on somewhere they are no longer.
        if (model.autoHandoffCandidate() != ssid) return
        // The network is noted as offered before the mode is checked, so it counts as offered even
        // while auto mode is off or the user answers later or never.
        model.noteOffered(ssid)

        when (model.current.autoMode) {
            AutoMode.OFF -> return
            AutoMode.ASK -> when (ask(ssid)) {
                // Go on to the hand-off below.
                Choice.PASS -> {}
                Choice.LATER -> return
                // The network is ignored from now on, and this hand-off does not run.
                Choice.NEVER -> { model.ignore(ssid); return }
            }
            AutoMode.AUTOMATIC -> {}
        }

        model.handOffCurrentNetwork(::askPassword)
        announce()
    }

    /** Shows the prompt and suspends until the user answers. */
    private suspend fun ask(ssid: String): Choice {
        val answer = CompletableDeferred<Choice>()
        askRequest = AskRequest(ssid, answer)
        val choice = answer.await()
        askRequest = null
        return choice
    }

    /**
     * Asks the user for the network password mid-handoff; cancelling the prompt
     * cancels the hand-off too.
     */
    suspend fun askPassword(ssid: String): String? {
        val answer = CompletableDeferred<String?>()
        // Cancelling the prompt cancels the hand-off on whichever model active returns.
        passwordRequest = PasswordRequest(ssid, answer) { active.cancelHandoff() }
        return try {
            answer.await()
        } finally {
            // Runs whether the user answered or the waiting coroutine was cancelled, so the
            // password prompt never outlives this call.
            passwordRequest = null
        }
    }

    /**
     * Recover tap from the panel: fire the hand-off if the model still carries the SSID, or, on
     * the router's Wi-Fi, the pending target's, which the model retries with what was typed.
     */
    private suspend fun handOffWithPassword() {
        val ssid = active.current.candidateSSID ?: active.current.pendingTarget?.ssid ?: return
        val password = try {
            askPassword(ssid)
        } catch (_: RouterSyncError.Cancelled) {
            null
        } ?: return
        active.handOff(password, ::askPassword)
    }

    // ── tray notifications ─────────────────────────────────

    /** Posts the outcome of the last hand-off as a tray balloon, except in demo mode. */
    internal fun announce() {
        if (demo.isActive) return
        when (val phase = model.current.phase) {
            is RouterSyncModel.Phase.Succeeded -> notify(L("Router online", "Router online"), phase.result.message)
            is RouterSyncModel.Phase.Failed -> {
                // A cancelled hand-off posts no balloon; every other failure shows its own title
                // and message.
                if (phase.error != RouterSyncError.Cancelled) notify(phase.error.failureTitle, phase.error.message)
            }
            else -> {}
        }
    }

    /**
     * Without a tray icon the message is dropped without error.
     */
    internal fun notify(title: String, text: String) {
        tray?.displayMessage(title, text, TrayIcon.MessageType.INFO)
    }

    // ── tray ───────────────────────────────────────────────

    internal fun handOffFromTray() {
        // Any earlier list message is cleared before the new hand-off starts.
        listMessage = null
        scope.launch {
            active.handOffCurrentNetwork(::askPassword)
            // The tray balloon is only shown while the panel is hidden.
            if (!panelVisible) announce()
        }
    }

    @Composable
    fun Content(application: ApplicationScope) {
        val demoModel = demo.model.collectAsState()
        // When a demo session exposes a model, the tray panel, settings and nearby views show it
        // instead of the real one. The real model is still collected below for the windows that
        // must always act on it.
        val live = demoModel.value ?: model
        val s = live.state.collectAsState()
        val realState = model.state.collectAsState()
        val available = updates.available.collectAsState()
        val driveOn = drive.enabled.collectAsState()
        val drivePasswords = drive.passwords.collectAsState()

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
                // The dialog height is unspecified, so it follows the content, and the panel caps
                // it. For example, a 1000 dp work area gives 974 dp, and a 200 dp one is raised to
                // 240 dp.
                PanelWindowContent(panelHeight, s, demoModel, available, driveOn, drivePasswords)
            }
        }

        trayMenu?.let { request ->
            // Chiude solo il menu che l'ha aperta, non uno più recente.
            val close: () -> Unit = { if (trayMenu === request) trayMenu = null }
            TrayMenu(request.at, appIcon, close) {
                trayMenuContent(close, s)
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
                SettingsWindowContent(s, demoModel)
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
                ProWindowContent(realState, demoModel, s)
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
                SetupWindowContent(wizard, realState)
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
                    // disappears without waiting for useKnownNetwork, which runs on the model the
                    // panel shows.
                    networkToUse = null
                    listMessage = null
                    scope.launch { active.useKnownNetwork(ssid) }
                },
                { networkToUse = null }
            )
        }
        if (nearbyVisible) {
            NearbyDialog(
                live,
                s.value.settings.displayName,
                appIcon,
                ::handOffNearby,
                ::settingsFromNearby,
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
                PortalDialogContent()
            }
        }
    }

    /**
     * Only an Escape key-down hides the panel and returns true; other events pass through.
     */
    private fun onKeyEventPanel(event: KeyEvent): Boolean =
        event.key == Key.Escape && event.type == KeyEventType.KeyDown && run {
            hidePanel()
            true
        }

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
            m.handOff(prompt = ::askPassword, target = target)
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

    internal fun hidePanel() {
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

    private fun applySetup(settings: RouterSettings) {
        if (demo.isActive) {
            panelActions.leaveDemo()
        }
        // Launch at login is switched on only for the first setup sharing this flag; later setups
        // leave it alone.
        if (!startupSet) {
            startupSet = true
            settingsActions.setLaunchAtLogin(true)
        }
        scope.launch { active.refresh() }
    }

    private fun DisposableEffectScope.trackPlacement(dialogWindow: DialogWindowScope): DisposableEffectResult {
        // Keeps the dialog in its corner whenever its size changes or it is shown
        val listener = object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                placeDialog(dialogWindow)
            }

            override fun componentShown(e: ComponentEvent) = placeDialog(dialogWindow)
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

    @Composable
    private fun DialogWindowScope.PanelWindowContent(
        maxHeight: Dp,
        state: State<RouterSyncModel.State>,
        demoModel: State<RouterSyncModel?>,
        update: State<AvailableUpdate?>,
        syncing: State<Boolean>,
        syncingPasswords: State<Boolean>,
    ) {
        val rounded = remember { mutableStateOf(false) }
        // Keyed on Unit, so trackPlacement runs once when this content enters composition and its
        // result is disposed when the content leaves.
        DisposableEffect(Unit) { trackPlacement(this@PanelWindowContent) }
        LaunchedEffect(Unit) {
            // Rounded stays false until roundCornersLoop returns, so the panel first draws
            // without rounded corners and then switches to whatever that call reports.
            roundCornersLoop(this@PanelWindowContent, rounded)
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
            PanelContent(rounded, maxHeight, state, demoModel, update, syncing, syncingPasswords)
        }
    }

    /**
     * An undisplayable window keeps this coroutine polling until it is cancelled.
     */
    private suspend fun roundCornersLoop(
        dialogWindow: DialogWindowScope,
        rounded: MutableState<Boolean>,
    ) {
        // `isDisplayable` stays false until the native peer exists. Poll every 16 ms
        // until it is true, then round the corners once.
        while (!dialogWindow.window.isDisplayable) delay(16)
        // The result is stored, so callers can tell whether rounding took effect.
        rounded.value = NativeWindow.roundCorners(dialogWindow.window)
    }

    @Composable
    private fun ColumnScope.trayMenuContent(close: () -> Unit, state: State<RouterSyncModel.State>) {
        TrayItems(state.value, close)
    }

    @Composable
    private fun FrameWindowScope.SettingsWindowContent(
        state: State<RouterSyncModel.State>,
        demoModel: State<RouterSyncModel?>,
    ) {
        window.minimumSize = Dimension(560, 480)
        // Runs on first composition and again whenever settingsRaise changes, so changing that
        // value brings an already open settings window to the front.
        LaunchedEffect(settingsRaise) {
            window.raise()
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
                    // True calls enable and false calls disable; nothing else changes here.
                    { on -> scope.launch { if (on) drive.enable() else drive.disable() } },
                    drive::setPasswords,
                    // A sync asked for here may open the Google sign-in.
                    { scope.launch { drive.syncNow(true) } },
                ),
                WindowsShell.isPackaged,
                settingsCloseAsked,
            )
        }
    }

    @Composable
    private fun FrameWindowScope.ProWindowBody(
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

    @Composable
    private fun FrameWindowScope.ProWindowContent(
        realState: State<RouterSyncModel.State>,
        demoModel: State<RouterSyncModel?>,
        state: State<RouterSyncModel.State>,
    ) {
        // Bring the window to the front whenever a raise is requested.
        LaunchedEffect(proRaise) {
            window.raise()
        }

        FluentTheme {
            ProWindowBody(realState, demoModel, state)
        }
    }

    // ── Setup wizard ─────────────────────────────────────────────────────────────────────

    @Composable
    private fun FrameWindowScope.SetupWindowContent(wizard: SetupWizard, realState: State<RouterSyncModel.State>) {
        // The setup page wants room; size the window to it before first paint.
        window.minimumSize = Dimension(560, fitHeight(640))
        // Bring the window to the front whenever a raise is requested.
        LaunchedEffect(setupRaise) {
            window.raise()
        }
        FluentTheme {
            val fluent = LocalFluent.current
            NativeTitleBar(window, fluent.dark, fluent.background)
            SetupContent(wizard, launchAtLogin, WindowsShell.isPackaged, setupActions, realState.value.networkIssue == RouterSyncError.LocationDenied)
        }
    }

    @Composable
    private fun DialogWindowScope.PortalDialogContent() {
        DemoPortalPage({
            portalVisible = false
            // Signing in clears the demo portal, then checks the internet again.
            scope.launch { demo.signIn() }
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

    internal fun togglePanel() {
        // Ignore a click that arrives right after the panel was hidden.
        if (!panelVisible && System.currentTimeMillis() - hiddenAt < 600L) return
        if (panelVisible) {
            panelVisible = false
            return
        }
        showPanel()
    }

    internal fun quit() {
        // A failure to remove the tray icon is ignored, so the model still stops.
        tray?.let { icon -> runCatching { SystemTray.getSystemTray().remove(icon) } }
        scope.launch { quitAfterCleanup() }
    }

    private suspend fun quitAfterCleanup() {
        // Cleanup gets at most five seconds, then the process exits with status 0 either way.
        withTimeoutOrNull(5_000) { quitCleanup() }
        exitProcess(0)
    }

    /** Stops the model: a hand-off under way is cancelled, and the router's DNS relaxed for a
     *  hotel login is put back, any failure ignored. */
    private suspend fun quitCleanup() {
        model.cancelHandoff()
        runCatching { model.restoreDNSAfterLogin() }
    }

    private fun openHotelLogin() {
        // The demo portal opens in the in-app dialog and starts no close watch.
        if (Demo.isPortal(active.current.hotelLoginURL)) {
            portalVisible = true
            return
        }
        WindowsShell.open(active.current.hotelLoginURL)
        // Poll every 4 s for the next 5 minutes (300000 ms) to catch the moment the hotel accepts
        // the sign-in.
        watchCloselyUntil = System.currentTimeMillis() + 300000L
        // trySend does not suspend. It wakes the polling loop, so the first check runs without
        // waiting out the long interval.
        loginPageOpened.trySend(Unit)
    }

    internal fun openProWindow() {
        hidePanel()
        proVisible = true
        // Changing the key restarts the LaunchedEffect, which raises the window even when it is
        // already open.
        proRaise++
    }

    private companion object {
        private const val KEY_LICENSE_REVOKED = "license.revoked"
    }
}
