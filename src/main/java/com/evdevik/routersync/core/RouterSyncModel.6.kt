package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement

internal class RouterSyncModel(
    private val platform: WiFiPlatform,
    private val store: SettingsStore,
    internal val clock: () -> Long,
) {
    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    internal var resultShownAt: Long? = null
    internal var resultDeviceNetwork: String? = null

    /** Cleared whenever a band tune is allowed to run. */
    private var bandsOwed: Boolean = false

    /**
     * A null band does nothing. Any band other than 2.4 GHz restores the saved settings instead.
     * Tuning runs only for Pro users with tunesBands on, and not where signInUnsafeHere holds.
     */
    internal suspend fun tuneBands(band: WiFiBand?, ssid: String?) {
        if (band == null) return
        if (band != WiFiBand.GHZ24) {
            restoreBands()
            return
        }
        val st = current
        if (!st.isPro || !st.tunesBands || signInUnsafeHere) return
        bandsOwed = false
        // If this device is on the router's 2.4 GHz, either by state or by the band the platform
        // holds, the router is left unchanged and only the log is updated.
        if (st.isOnRouter24 || WiFiBand.of(platform.heldRouterBand) == WiFiBand.GHZ24) {
            // Stamp the result time and network only when the phase changes.
            val beforePhase = _state.value.phase
            _state.update {
                it.copy(
                    log = L(
                        "La rete è solo a 2,4 GHz, ma questo dispositivo è sulla 2,4 GHz del router: la lascio accesa.",
                        "The network is 2.4 GHz only, but this device is on the router's 2.4 GHz network: it stays on.",
                    ),
                )
            }
            val afterState = _state.value
            if (afterState.phase != beforePhase) {
                val finished = afterState.phase.isFinished
                // Moving to an unfinished phase clears the stamp, so a later finish gets a fresh
                // time.
                resultShownAt = if (finished) clock() else null
                resultDeviceNetwork = if (finished) afterState.currentNetwork?.ssid else null
            }
            return
        }
        val id = st.settings.id
        val routerSSID = st.settings.trimmedSSID
        val client = client()
        // A failed read counts as no settings; cancellation still propagates.
        val wifi: JsonElement? = try {
            client.wifiSettings()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // The MLO read is independent of the Wi-Fi read, so either can fail without blocking the
        // other.
        val mlo: JsonElement? = try {
            client.mloSettings()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // A null plan means there is nothing to change, and that side is neither saved nor
        // written.
        val newWiFi = wifi?.let { BandPlan.without24(it, routerSSID) }
        val newMLO = mlo?.let(BandPlan::withoutMLO)
        // Mark the network as tuned before the router is changed.
        if (newWiFi != null || newMLO != null) store.setBandsTunedFor(ssid, id)
        var kept = false
        // Keep the original settings once so they can be restored later, then send the reduced ones.
        if (wifi != null && newWiFi != null) {
            val before = store.settingsBefore("wifi", id)
            // Only the first capture is kept, so a repeat tune never replaces the original with
            // already reduced settings.
            if (before == null) store.setSettingsBefore(wifi, "wifi", id)
            try {
                client.setWiFiSettings(newWiFi)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed write is tolerated; the router is still polled below.
            }
            // Wait until the router reports the 2.4 GHz networks as off.
            settled({ client.wifiSettings() }) { BandPlan.without24(it, routerSSID) == null }
            // This is set even when the write failed, once polling returns.
            kept = true
        }
        mlo?.let { capturedMLO -> if (newMLO != null) {
            if (store.settingsBefore("mlo", id) == null) store.setSettingsBefore(capturedMLO, "mlo", id)
            try {
                client.setMLOSettings(newMLO)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed write is tolerated.
            }
            kept = true
        } }
        // This checks the settings read before the writes, and it runs after those writes were
        // sent.
        if (wifi != null && BandPlan.keeps(routerSSID, wifi)) {
            // The network RouterSync uses to reach the router keeps its 2.4 GHz radio.
            val beforePhase = _state.value.phase
            _state.update {
                it.copy(
                    log = L(
                        "La rete è solo a 2,4 GHz, ma RouterSync raggiunge il router da «$routerSSID»: quella resta accesa.",
                        "The network is 2.4 GHz only, but RouterSync reaches the router through “$routerSSID”: that one stays on.",
                    ),
                )
            }
            val afterState = _state.value
            if (afterState.phase != beforePhase) {
                val finished = afterState.phase.isFinished
                resultShownAt = if (finished) clock() else null
                resultDeviceNetwork = if (finished) afterState.currentNetwork?.ssid else null
            }
            return
        }
        if (kept) {
            // Report that the 2.4 GHz networks and MLO were turned off.
            val beforePhase = _state.value.phase
            _state.update {
                it.copy(
                    log = L(
                        "Rete solo a 2,4 GHz: ho spento le reti a 2,4 GHz e la MLO del router, resta la 5 GHz.",
                        "2.4 GHz-only network: RouterSync turned off the router's 2.4 GHz networks and MLO. The 5 GHz one stays on.",
                    ),
                )
            }
            val afterState = _state.value
            if (afterState.phase != beforePhase) {
                val finished = afterState.phase.isFinished
                resultShownAt = if (finished) clock() else null
                resultDeviceNetwork = if (finished) afterState.currentNetwork?.ssid else null
            }
        }
    }

    companion object
}
