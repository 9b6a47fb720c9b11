package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class RouterSyncModel(
    private val platform: WiFiPlatform,
    private val store: SettingsStore,
    private val makeClient: (RouterSettings) -> RouterDriver,
    internal val clock: () -> Long,
) {
    internal val _state: MutableStateFlow<State> = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    private var cachedClient: RouterDriver? = null
    internal var resultShownAt: Long? = null
    internal var resultDeviceNetwork: String? = null

    private fun showOutOfReach() {
        val issue: VPNIssue = if (client().supportsVPN) VPNIssue.OutOfReach else VPNIssue.Unsupported
        val before = _state.value.phase
        _state.update {
            it.copy(
                routerState = RouterState.Unreachable,
                vpnStatus = null,
                vpnIssue = issue,
                vpnPending = null,
            )
        }
        // A phase change restarts the result timer and remembers the network it was shown on.
        val after = _state.value
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished()) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished()) after.currentNetwork?.ssid else null
        }
    }

    private fun isOffRouterWiFi(): Boolean {
        val state = current
        // Unknown current network or a blank router SSID counts as not being off the router's
        // Wi-Fi.
        return state.currentNetwork != null
            && state.settings.trimmedSSID.length > 0
            && !state.isOnRouterWiFi()
            && !platform.holdsRouterWiFi
    }

    private val signInUnsafeHere: Boolean
        get() = current.settings.kind.sendsPasswordInClear && isOffRouterWiFi()

    /**
     * The SSIDs the router broadcasts besides its own, read from its Wi-Fi and MLO settings.
     * Null when the Wi-Fi settings can't be read.
     */
    private suspend fun readOtherRouterSSIDs(client: RouterDriver): List<String>? {
        // Cancellation is rethrown so a cancelled coroutine stops here instead of being treated as
        // unreadable settings; any other failure yields null.
        val wifi = try {
            client.wifiSettings()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return null
        // A failed MLO read only drops those SSIDs; the Wi-Fi result is still used.
        val mlo = try {
            client.mloSettings()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        val routerSSID = current.settings.trimmedSSID
        // Duplicates across the Wi-Fi and MLO settings collapse, and the router's own SSID is left
        // out.
        return listOfNotNull(wifi, mlo)
            .flatMap { BandPlan.ssids(it) }
            .filter { it != routerSSID }
            .distinct()
    }

    private suspend fun followMovedRouter(): Boolean {
        val state = current
        // Only guess a new address while on the router's Wi-Fi.
        val candidate = state.takeIf { it.isOnRouterWiFi() }
            ?.let { platform.routerAddressGuess() }
            ?: return false
        val old = state.settings.host
        if (candidate == old) return false
        val probe = makeClient(state.settings.copy(host = candidate))
        // The selected router may change while the probe suspends; then the address is left alone
        // so another router's host is not overwritten.
        if (!probe.isReachable(2.0) || current.settings.id != state.settings.id) return false
        moveRouter(candidate, old)
        return true
    }

    private fun moveRouter(candidate: String, old: String) {
        val moved = current.settings.copy(host = candidate)
        store.save(moved)
        // Dropped so the next client is built with the new host.
        cachedClient = null
        val before = _state.value.phase
        _state.update {
            it.copy(
                routers = store.routers,
                settings = moved,
                info = L(
                    "Il router ora risponde su $candidate (prima $old): indirizzo aggiornato.",
                    "The router now answers at $candidate (it was $old): address updated.",
                ),
                latency = null,
            )
        }
        val after = _state.value
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished()) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished()) after.currentNetwork?.ssid else null
        }
    }

    /** Turns the VPN tunnel on or off; returns the error, or `null` on success. */
    suspend fun setVPN(on: Boolean): RouterSyncError? {
        // The phase is read only after the switch, so only the change from recording actionError
        // restarts the result timer.
        val error = switchVPN(on)
        val before = _state.value.phase
        _state.update { it.copy(actionError = error) }
        val after = _state.value
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished()) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished()) after.currentNetwork?.ssid else null
        }
        return error
    }
}
