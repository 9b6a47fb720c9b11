package com.evdevik.routersync.windows

import com.evdevik.routersync.core.DriveSyncController
import com.evdevik.routersync.core.RouterSyncModel
import java.awt.SystemTray
import java.awt.TrayIcon
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouterSyncDesktop(
    private val wifi: WindowsWiFi?,
    val model: RouterSyncModel,
    private val scope: CoroutineScope,
    // Cross-device Drive sync
    val drive: DriveSyncController,
) {

    // System tray icon and its native menu
    private var tray: TrayIcon? = null
    private var nativeMenu: NativeTrayMenu? = null

    // Time the hotel-login balloon was last shown; for two minutes after it a click on the
    // icon opens the hotel login instead of syncing.
    @Volatile private var loginBalloonAt = 0L

    private companion object

    fun start() {
        if (SystemTray.isSupported()) {
            val icon = ImageIO.read(ByteArrayInputStream(resourceBytes("tray.png")))
            val menu = NativeTrayMenu(
                onSync = { scope.launch { syncNow() } },
                onPauseToggle = { scope.launch { togglePause() } },
                onOpen = { scope.launch { openMainApp() } },
                onCheckLinks = { scope.launch { checkAllLinksNow() } }
            )
            menu.update(active.current)
            nativeMenu = menu
            val trayIcon = TrayIcon(icon, trayTooltip(active.current)).apply {
                isImageAutoSize = true
                // Shared by the action and mouse listeners below.
                var lastSyncClick = 0L
                addActionListener {
                    // Hotel-login balloon shown recently and login still needed: open the login
                    val now = System.currentTimeMillis()
                    // For 120,000 ms (two minutes) after the balloon, an icon action opens the
                    // hotel login instead of syncing, but only while the model still reports a
                    // login is needed.
                    if (now - loginBalloonAt < 120000 && model.current.needsHotelLogin) {
                        scope.launch { openHotelLogin() }
                        return@addActionListener
                    }
                    // Ignore the action right after a left press
                    if (now - lastSyncClick < 800) return@addActionListener
                    scope.launch { syncNow() }
                }
                // A left press marks the click time; a right press shows the native menu.
                addMouseListener(object : java.awt.event.MouseAdapter() {
                    override fun mousePressed(e: java.awt.event.MouseEvent) {
                        if (e.button == java.awt.event.MouseEvent.BUTTON1) lastSyncClick = System.currentTimeMillis()
                        if (SwingUtilities.isRightMouseButton(e)) {
                            scope.launch { showNativeTrayMenu(this@apply) }
                        }
                    }
                })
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
                if (!model.current.isWorking() && !model.current.isFinishing() && !demo.isActive()) model.refresh()
                drive.syncNow()
            }
        }

        // Follow demo mode changes
        scope.launch {
            // collectLatest cancels an unfinished demoStateAction when a newer demo state arrives.
            demo.model.collectLatest { demoState ->
                demoStateAction(demoState)
            }
        }

        // Attach or detach the tray popup menu as the setting changes
        scope.launch {
            while (true) {
                val want = withContext(Dispatchers.IO) { menuVisibleReader() }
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
            var lastNet: String? = withContext(Dispatchers.IO) { lastNetwork(wifi) }
            delay(4_000)
            while (true) {
                val net = withContext(Dispatchers.IO) { currentNetwork(wifi) }
                if (net != lastNet) {
                    lastNet = net
                    // In demo mode the change is recorded but not acted on.
                    if (!demo.isActive()) {
                        delay(4_000)            // let the network transition settle
                        model.refresh()
                        offerIfUseful(wifi)
                    }
                }
                delay(4_000)
            }
        }
    }

}
