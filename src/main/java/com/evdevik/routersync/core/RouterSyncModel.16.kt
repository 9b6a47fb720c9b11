package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

class RouterSyncModel(
    private val clock: () -> Long,
) {
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var runID: Int = 0
    private var resultShownAt: Long? = null
    private var resultDeviceNetwork: String? = null
    private var handoffTask: Job? = null
    private var cancelledByUser: Boolean = false
    private var heldSuccess: Pair<Int, HandoffResult>? = null

    /**
     * Runs one hand-off. Returns false right away when a hand-off is already working or
     * no router is configured, and false when the hand-off was cancelled by the user.
     */
    suspend fun handOff(
        password: String? = null,
        prompt: suspend (String) -> String? = { null },
        target: HandoffTarget? = null,
        clonedMAC: String? = null,
    ): Boolean {
        if (current.isWorking) return false
        if (!current.settings.isConfigured) {
            // Timestamps change only when the phase really changes, so repeating the same failure
            // keeps the first shown time.
            val before = _state.value.phase
            _state.update { it.copy(phase = Phase.Failed(RouterSyncError.RouterNotConfigured)) }
            val after = _state.value
            if (after.phase != before) {
                // A finished phase records when and on which network its result was shown.
                resultShownAt = if (after.phase.isFinished) clock() else null
                resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
            }
            return false
        }
        expireOldResult()
        // Reset per run, so a cancel flag left by an earlier run does not turn this run's
        // cancellation into a user cancel.
        cancelledByUser = false
        // Captured before this run starts, so the task can be handed the earlier run's job.
        val previous = handoffTask
        // Each call gets a number larger than any earlier one.
        val run = ++runID
        val handedOver = coroutineScope {
            // UNDISPATCHED runs the task in this coroutine up to its first suspension, before
            // await is reached.
            val task = async(start = CoroutineStart.UNDISPATCHED) {
                runHandOffTask(
                    previous = previous,
                    run = run,
                    password = password,
                    prompt = prompt,
                    target = target,
                    clonedMAC = clonedMAC,
                )
            }
            try {
                task.await()
            } catch (cancellation: CancellationException) {
                // A cancel requested by the user ends the hand-off here with a network
                // refresh; any other cancellation propagates.
                if (!cancelledByUser || !isActive) throw cancellation
                refreshNetwork()
                return@coroutineScope false
            } finally {
                // Identity check, so that a task belonging to a newer call is not cleared here.
                if (handoffTask === task) handoffTask = null
            }
        }
        // A hand-off that didn't go through may leave the router status stale; recheck it
        // while on the router's Wi-Fi if it is unreachable or unknown.
        if (!handedOver) {
            // Read once, so all three checks see the same state.
            val snapshot = current
            if (
                !snapshot.isWorking &&
                snapshot.isOnRouterWiFi &&
                (snapshot.router == RouterState.Unreachable || snapshot.router == RouterState.Unknown)
            ) {
                refreshRouter()
            }
        }
        return handedOver
    }

    /** Clears a finished result, then hands off the current network. */
    suspend fun handOffCurrentNetwork(prompt: suspend (String) -> String?): Boolean {
        if (current.isWorking) return false
        if (current.phase.isFinished) {
            val before = _state.value.phase
            _state.update { it.copy(phase = Phase.Idle, retryDeadline = null, isTransient = false) }
            val after = _state.value
            if (after.phase != before) {
                resultShownAt = if (after.phase.isFinished) clock() else null
                resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
            }
        }
        return handOff(prompt = prompt)
    }

    /**
     * Cancels a working hand-off and returns to idle. A held success is dropped
     * instead of cancelling the task.
     */
    fun cancelHandoff() {
        val task = handoffTask ?: return
        // Only a live task in the Working phase can be cancelled; otherwise nothing changes.
        if (!task.isActive || current.phase !is Phase.Working) return
        // Set before cancelling, so handOff's catch treats the cancellation as user-requested and
        // refreshes instead of rethrowing.
        cancelledByUser = true
        val before = _state.value.phase
        _state.update { it.copy(phase = Phase.Idle, retryDeadline = null, isTransient = false) }
        val after = _state.value
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
        if (heldSuccess != null) {
            heldSuccess = null
            return
        }
        task.cancel()
    }
}
