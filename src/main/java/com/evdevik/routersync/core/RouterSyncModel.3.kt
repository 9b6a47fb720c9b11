package com.evdevik.routersync.core

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class RouterSyncModel(
    private val platform: WiFiPlatform,
    private val store: SettingsStore,
    private val sleep: suspend (Double) -> Unit,
    private val clock: () -> Long,
) {
    private val _state: MutableStateFlow<State>
    val state: StateFlow<State>
    private var resultShownAt: Long? = null
    private var resultDeviceNetwork: String? = null
    private var lastHandoff: Pair<String, Long>? = null

    /**
     * Remove a saved router. Refused while work is running, when it is the only
     * router saved, or when no saved router has this id. Deleting the router
     * currently selected reloads the settings from the store.
     */
    fun deleteRouter(id: String) {
        val snapshot = current
        if (snapshot.isWorking) return
        if (snapshot.routers.size <= 1) return
        if (snapshot.routers.none { it.id == id }) return

        store.deleteRouter(id)
        val phaseBefore = _state.value.phase
        _state.update { it.copy(routers = store.routers) }

        val after = _state.value
        // The result stamp and network only change when the phase changes. A finished phase
        // records them and any other phase clears them.
        if (after.phase != phaseBefore) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork =
                if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
        // This compares against the selection from before the delete.
        if (id == snapshot.settings.id) updateSettings(store.loadSettings())
    }

    /**
     * Refresh everything the status view shows: the device's network first, then
     * the router, then the internet check. An unconfigured router only refreshes
     * the router.
     */
    suspend fun refresh() {
        if (current.isWorking) return
        if (!current.settings.isConfigured) { refreshRouter(); return }

        refreshNetwork()
        // The network refresh may have started work. If it did, stop here.
        if (current.isWorking) return

        refreshRouter()
        if (current.isWorking) return
        if (current.isFinishing) return
        checkInternet()
    }

    /**
     * Decide whether this phone can reach the internet right now.
     *
     * Returns null, clearing the stored result, when the phone is neither on the
     * router's Wi‑Fi nor holding it for the app only. On the backup network the
     * result is only stored in the state. Otherwise the result is noted; an
     * offline result shortly after a handoff to this router is checked once more
     * after a short pause, and a login or a lasting offline result relaxes the
     * DNS and checks again. Once online, the DNS is restored.
     *
     * [now] is the instant the result is noted for.
     */
    suspend fun checkInternet(now: Long = clock()): InternetCheck? {
        // The app may hold the router's Wi‑Fi for itself while the device is on another network.
        val pending = platform.holdsRouterWiFiOnlyForApp && !current.isOnRouterWiFi
        if (!current.isOnRouterWiFi && !pending) {
            val phaseBefore = _state.value.phase
            _state.update { it.copy(internetCheck = null) }
            val after = _state.value
            if (after.phase != phaseBefore) {
                resultShownAt = if (after.phase.isFinished) clock() else null
                resultDeviceNetwork =
                    if (after.phase.isFinished) after.currentNetwork?.ssid else null
            }
            return null
        }
        var result = platform.checkInternet()
        // On the backup network the result is only shown, not noted.
        if (current.isOnBackup) {
            val checked = result
            val phaseBefore = _state.value.phase
            _state.update { it.copy(internetCheck = checked) }
            val after = _state.value
            if (after.phase != phaseBefore) {
                resultShownAt = if (after.phase.isFinished) clock() else null
                resultDeviceNetwork =
                    if (after.phase.isFinished) after.currentNetwork?.ssid else null
            }
            return result
        }
        noteInternet(result, now)

        // Shortly after a handoff to this router, wait a little and check once more.
        var stillOffline = false
        if (result == InternetCheck.Offline && canRelaxDNS) {
            // A handoff counts only if it was to the current router and happened 0 to 300000 ms (5
            // × 60 × 1000, five minutes) before now. A handoff stamped later than now gives a
            // negative gap and is left out.
            val settled =
                lastHandoff?.let { (id, at) -> id == current.settings.id && now - at in 0L until 5 * 60 * 1000L }
                    ?: false
            if (settled) {
                // A failing pause is ignored so the second check still runs. Cancellation is
                // rethrown so the coroutine stops.
                try { sleep(2.0) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
                result = platform.checkInternet()
                // Every re-check is noted for the same instant as the first, not for the time
                // after the pause.
                noteInternet(result, now)
                stillOffline = result == InternetCheck.Offline
            }
        }
        // Behind a login or still offline: relax the DNS and check again if that worked.
        if (result is InternetCheck.LoginRequired || stillOffline) {
            if (relaxDNSForLogin()) {
                result = platform.checkInternet()
                noteInternet(result, now)
            }
        }
        // This is reached only on the router's Wi‑Fi or while it is held for the app. The backup
        // path returns earlier and never restores the DNS.
        if (result == InternetCheck.Online) restoreDNSAfterLogin()
        return result
    }

}
