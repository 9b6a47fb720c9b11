package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RouterSyncModel private constructor(
    settings: RouterSyncSettings,
    networkMonitor: NetworkMonitor,
    private val sleep: suspend (Double) -> Unit,
    private val clock: () -> Long,
) {
    val _state = MutableStateFlow(
        State(
            interfaces = settings.interfaces,
            currentNetwork = networkMonitor.currentNetwork,
            isConfigured = settings.isConfigured,
        )
    )
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * The [clock] reading taken when the phase last changed to a finished one, or null after a
     * change to a phase that is not finished.
     */
    var resultShownAt: Long? = null
        private set

    /**
     * The SSID of the device's current network taken when the phase last changed to a finished
     * one, or null after a change to a phase that is not finished.
     */
    var resultDeviceNetwork: String? = null
        private set

    private suspend fun switchVPN(state: Boolean): RouterSyncError? {
        if (!current.settings.isConfigured) return RouterSyncError.RouterNotConfigured
        // A call made while a switch is already under way is ignored and reports no error.
        if (current.isSwitchingVPN) return null
        if (signInUnsafeHere) return RouterSyncError.VpnOutOfReach
        updateState { copy(isSwitchingVPN = true) }
        try {
            val device = client()
            // The VPN is only switched when the router answers a short reachability probe.
            if (!device.isReachable(2.0)) {
                return RouterSyncError.VpnOutOfReach
            }
            var status = device.setVPN(state)
            noteSignIn(null)
            updateState { copy(vpnStatus = status, vpnError = null) }
            // Only a start is followed up: the status is re-read, at most 12 times, while it is
            // still connecting.
            var polls = 0
            // With 1.0 per pause and 12 polls, a start waits roughly 12 seconds at most, then
            // returns with the last status read.
            while (state && status.state == VPNStatus.State.CONNECTING && polls < 12) {
                polls += 1
                try {
                    sleep(1.0)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    // A failed pause does not end the polling.
                }
                val next = device.vpnStatus()
                // A null read keeps the previous status but still uses up one poll.
                if (next != null) {
                    status = next
                    updateState { copy(vpnStatus = next) }
                }
            }
            return null
        } catch (c: CancellationException) {
            // Cancellation is rethrown rather than mapped to an error, so it still ends the
            // coroutine.
            throw c
        } catch (e: Exception) {
            val localNetworkError = asRouterSyncError(e)
            noteSignIn(localNetworkError)
            return localNetworkError
        } finally {
            // This runs on every exit, including the out-of-reach return and cancellation, so the
            // flag never stays set.
            updateState { copy(isSwitchingVPN = false) }
        }
    }

    private fun updateState(mutating: State.() -> State) {
        val before = _state.value
        _state.update(mutating)
        val after = _state.value
        // Updates that keep the same phase leave the recorded time and SSID unchanged.
        if (after.phase != before.phase) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
    }
}
