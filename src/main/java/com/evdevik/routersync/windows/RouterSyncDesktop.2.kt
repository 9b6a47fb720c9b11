package com.evdevik.routersync.windows

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.BitmapPainter
import com.evdevik.routersync.core.DemoSession
import com.evdevik.routersync.core.DriveSyncController
import com.evdevik.routersync.core.KeyValueStore
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.ProLicense
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class RouterSyncDesktop(
    val model: RouterSyncModel,
    private val devicePrefs: KeyValueStore,
    internal val scope: CoroutineScope,
    private val fetchRevoked: suspend () -> List<String>,
    internal val demo: DemoSession,
    val drive: DriveSyncController,
) {
    internal var trayMenu: TrayMenuRequest? by mutableStateOf(null)

    internal var setup: SetupWizard? by mutableStateOf(null)
        private set

    private var setupRaise by mutableStateOf(0)

    private val demoChosen: Boolean
        get() = devicePrefs.getBoolean("setup.demoChosen")

    private val appIcon: BitmapPainter by lazy { DesktopIcon.load("/icon.png") }

    fun handle(arguments: List<String>, atStartup: Boolean) {
        if (atStartup && arguments.contains("--background")) {
            setPanelVisible(false)
        }
        // At startup the setup wizard may open by itself. A "--background" launch passes atLogin
        // as true, and the panel stays hidden either way.
        if (atStartup && opensSetup(arguments.contains("--background"))) {
            setPanelVisible(false)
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
            setPanelVisible(false)
            trayMenu = TrayMenuRequest(null)
        }
        if (arguments.contains("--settings")) {
            setSettingsNew(false)
            setSettingsVisible(true)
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
                setProVisible(true)
            }
            return
        }
    }

    internal fun activateLicense(text: String): ProLicense? {
        val license = model.activateLicense(text) ?: return null
        // Clears the revoked flag as soon as a key is accepted. The revocation check then runs in
        // the background, so this returns before it finishes.
        setLicenseRevoked(false)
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
            setLicenseRevoked(true)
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
        // This holder is shared with every save callback of this wizard. It starts true unless
        // setup is still needed.
        val startupSet = Ref.BooleanRef()
        startupSet.element = !model.current.needsSetup
        return SetupWizard(
            model.current.settings,
            { settings -> model.testRouter(settings) },
            { settings -> onSetupSaved(startupSet, settings) },
            {
                model.refreshNetwork()
                val ssid = model.current.currentNetwork?.ssid
                if (ssid != null) {
                    Result.success(ssid)
                } else {
                    // With no SSID and no recorded issue, the failure is NotOnWiFi.
                    Result.failure(model.current.networkIssue ?: RouterSyncError.NotOnWiFi)
                }
            }
        )
    }

    fun showPanel() {
        setPanelVisible(true)
        scope.launch {
            // Sync starts only after the refresh completes.
            active.refresh()
            drive.syncNow()
        }
    }

    private companion object
}
