package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RouterSyncModel(
    private val platform: WiFiPlatform,
    private val clock: () -> Long,
) {
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    // Time the current result was shown, and the networks it belongs to
    private var resultShownAt: Long? = null
    private var resultNetwork: String? = null
    private var resultDeviceNetwork: String? = null

    // ---- Update ----

    suspend fun refreshNetwork() {
        runCatching {
            val cn = platform.currentNetwork()
            val before = _state.value.phase
            _state.update {
                it.copy(
                    currentNetwork = cn,
                    error = if (cn == null) RouterSyncError.NotOnWiFi else null,
                )
            }
            val after = _state.value
            // A phase change restarts the result timer and records the network it was shown on
            if (after.phase != before) {
                resultShownAt = if (after.phase.isFinished) clock() else null
                resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
            }
        }.onFailure { e ->
            if (e is CancellationException) throw e
            // Errors propagate, as cancellation does; only Exceptions become a state error.
            if (e !is Exception) throw e
            // Any failure that is not a RouterSyncError is reported as NotOnWiFi.
            val err = if (e is RouterSyncError) e else RouterSyncError.NotOnWiFi
            val before = _state.value.phase
            _state.update {
                it.copy(
                    currentNetwork = null,
                    error = err,
                )
            }
            val after = _state.value
            if (after.phase != before) {
                resultShownAt = if (after.phase.isFinished) clock() else null
                resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
            }
        }
        // Runs after both the success and failure paths.
        expireOldResult()
    }

    private fun expireOldResult(now: Long = clock()) {
        val s = current
        // Results expire only once a finished phase is on screen and no work is running.
        if (s.isWorking || !s.phase.isFinished) return
        
        // With no recorded show time a result never ages out; shown at 0, it expires at now
        // 600_000.
        val isTooOld = resultShownAt?.let { now - it >= RESULT_TTL_MS } ?: false
        // A result is stale on an unrelated network: not the router, the pending target, or either
        // network it was recorded for. No SSID means not stale.
        val isFromAnotherNetwork = s.currentNetwork?.ssid?.let { currentSsid ->
            !s.isOnRouterWiFi &&
                currentSsid != s.pendingTarget?.ssid &&
                currentSsid != resultNetwork &&
                currentSsid != resultDeviceNetwork
        } ?: false
        
        if (isTooOld || isFromAnotherNetwork) {
            val before = _state.value.phase
            _state.update { it.copy(phase = Phase.Idle, pendingTarget = null, awaitingReconnect = false) }
            val after = _state.value
            if (after.phase != before) {
                resultShownAt = if (after.phase.isFinished) clock() else null
                resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
            }
        }
    }

    private companion object {
        /**
         * 600_000 ms, ten minutes.
         */
        const val RESULT_TTL_MS = 10 * 60_000L
    }
}
