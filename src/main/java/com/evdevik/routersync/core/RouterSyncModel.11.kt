package com.evdevik.routersync.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RouterSyncModel(
    private val store: SettingsStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    private var runID = 0
    private var resultShownAt: Long? = null
    private var resultDeviceNetwork: String? = null
    private var otherRouterSSIDsRead = false
    private var bandsOwed = false
    private var unconfirmedRestores = 0
    private var backupConnectingSince = 0L

    /** Updates the state; when the phase changes, notes when a finished result was shown and which
     *  network the device was on at that moment.
     */
    private inline fun applyState(transform: State.() -> State) {
        val oldPhase = _state.value.phase
        _state.update(transform)
        val newState = _state.value
        if (newState.phase != oldPhase) {
            // Only a change into a finished phase records a time; any other phase change clears
            // it.
            resultShownAt = if (newState.phase.isFinished) clock() else null
            resultDeviceNetwork = if (newState.phase.isFinished) newState.currentNetwork?.ssid else null
        }
    }

    // ── Refresh ──────────────────────────────────────────────────────

    suspend fun refreshRouter() {
        // Whether this refresh still belongs to the same router and run.
        fun stillCurrent(id: String, run: Int): Boolean = runID == run && current.settings.id == id

        if (!current.settings.isConfigured) {
            applyState {
                copy(router = RouterState.NotConfigured, vpn = null, vpnIssue = VPNIssue.OutOfReach, backup = null)
            }
            return
        }
        val blocked = current.routerSignInError
        if (blocked != null) {
            applyState { copy(router = RouterState.Error(blocked.message)) }
            return
        }
        // Never attempt a sign-in from a network where that isn't safe.
        if (signInUnsafeHere) {
            showOutOfReach()
            return
        }
        // An existing status stays on screen while re-checking instead of switching to Checking.
        if (current.router !is RouterState.Status) applyState { copy(router = RouterState.Checking) }

        val settingsID = current.settings.id
        // Captured before any suspension; a later run that changes runID makes this refresh stale.
        val generation = runID
        var router = client()
        // Quick reachability check with a short timeout.
        val reachable = router.isReachable(1.5)
        // Every suspension can overlap a settings change or a newer run, so each one is followed
        // by this check, and a stale refresh returns without touching state.
        if (!stillCurrent(settingsID, generation)) return
        if (!reachable) {
            // The router may have moved; follow it once before giving up.
            val onTheMove = followMovedRouter()
            if (!stillCurrent(settingsID, generation)) return
            if (!onTheMove) {
                showOutOfReach()
                return
            }
            router = client()
        }
        // The router answers on a different one of its kind's default hosts than the configured
        // one: carry the configuration over to it.
        val router2 = router
        val loadedSettings = current.settings
        // A blank or whitespace-only host falls back to the kind's default host.
        val entered = loadedSettings.host.trim().ifEmpty { loadedSettings.kind.defaultHost }
        val actual = router2.displayHost
        // The configuration moves only when both hosts are among the kind's default hosts; a
        // custom host is never replaced.
        if (actual != entered
            && loadedSettings.kind.defaultHosts.contains(actual)
            && loadedSettings.kind.defaultHosts.contains(entered)
        ) {
            moveRouter(actual, entered)
        }

        try {
            val status = router.repeaterStatus()
            if (!stillCurrent(settingsID, generation)) return
            applyState { copy(router = RouterState.Status(status), routerSignInError = null) }
            remember(status)
            if (status.isConnected) {
                status.ssid?.let { noteUsed(it) }
            }

            // Read the other SSIDs saved on the router (kept per router) until they've been read
            // once, and again whenever the device is on a network other than the router's WiFi.
            if (!otherRouterSSIDsRead || (current.currentNetwork != null && !current.isOnRouterWiFi)) {
                val own = readOtherRouterSSIDs(router)
                if (!stillCurrent(settingsID, generation)) return
                // Null means the read failed: the flag stays false, so the next refresh tries
                // again.
                if (own != null) {
                    otherRouterSSIDsRead = true
                    // Writes to the store only when the list differs.
                    if (store.otherRouterSSIDs(settingsID) != own) store.setOtherRouterSSIDs(own, settingsID)
                    applyState { copy(otherRouterSSIDs = own) }
                }
            }

            // The router's saved networks become the known SSIDs; a failed read leaves the stored
            // list as it was.
            if (router.managesSavedNetworks) {
                // Cancellation is rethrown so it is never swallowed; any other failure reads as
                // null.
                val read = try {
                    router.savedNetworks()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                read?.let { saved ->
                    if (!stillCurrent(settingsID, generation)) return
                    // Duplicate SSIDs are removed.
                    val names = saved.map { it.ssid }.distinct()
                    store.setKnownSSIDs(names)
                    applyState { copy(knownSSIDs = names) }
                }
            }
            if (!current.isSwitchingVPN) readVPN(router, settingsID)
            if (!stillCurrent(settingsID, generation)) return

            val backupConnection = try {
                router.backupConnection()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (!stillCurrent(settingsID, generation)) return
            val now = System.currentTimeMillis()
            val connecting = setOf(BackupConnection.State.CONNECTING, BackupConnection.State.NOT_CONNECTING)
            if (backupConnection != null && backupConnection.state in connecting) {
                // While the backup connection is negotiating, it shows as connecting for up to a
                // minute and as not connecting after that.
                if (current.backup?.state !in connecting) backupConnectingSince = now
                // Example: first seen connecting at t=0, then polled at t=61,000 ms; the gap is at
                // least 60,000, so it shows as not connecting.
                val stuck = now - backupConnectingSince >= 60_000
                applyState {
                    copy(
                        backup = backupConnection.copy(
                            state = if (stuck) BackupConnection.State.NOT_CONNECTING else BackupConnection.State.CONNECTING
                        )
                    )
                }
            } else {
                applyState { copy(backup = backupConnection) }
            }

            // Band restoring is skipped while finishing.
            if (current.isFinishing) return
            // Unless bands are owed, a band-tuning router gets them restored only when the repeater
            // is idle or joined to a network other than the one its bands were set for. Three
            // unconfirmed restores stop it.
            if (!bandsOwed && current.tunesBands) {
                val tuneSSID = store.settingsBefore("bandsFor", current.settings.id).str
                val shouldRestore = tuneSSID != null
                    && ((status.ssid != null && status.ssid != tuneSSID)
                    || status.state == RepeaterStatus.State.Idle)
                if (!shouldRestore) return
            }
            // Applies whether or not bands are owed.
            if (unconfirmedRestores >= 3) return
            restoreBands()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!stillCurrent(settingsID, generation)) return
            // A refused sign-in is remembered so later refreshes don't sign in again, unless the
            // device is simply off the router's WiFi.
            val mapped = e.asRouterSyncError()
            if (mapped.refusesSignIn) {
                // Off the router's WiFi, a refused sign-in shows as out of reach and is not
                // remembered.
                if (isOffRouterWiFi) { showOutOfReach(); return }
                applyState { copy(routerSignInError = mapped) }
            }
            applyState { copy(router = RouterState.Error(mapped.message)) }
        }
    }
}
