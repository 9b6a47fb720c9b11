package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The model behind a sync screen. It orchestrates I/O only through injected seams: the Wi-Fi
 * platform, the router driver factory, the sleep and the clock.
 */
class RouterSyncModel
    (private val platform: WiFiPlatform,
    internal val timing: Handoff.Timing = Handoff.Timing(),
    /** The router-side driver for the configured settings. */
    private val makeClient: (RouterSettings) -> RouterDriver =
        { ManageClient(it.endpoint, it.passphrase, it.pinnedHostKey) },
    /** Waits the given number of seconds; injectable. */
    private val sleep: suspend (Double) -> Unit,
    internal val clock: () -> Long = { System.currentTimeMillis() },
    initial: Phase = Phase.Idle,
    initialSettings: RouterSettings = RouterSettings.EMPTY,
    /** How long a restored finished phase had already been shown, so [resultShownAt] is backdated. */
    restoredPhaseAge: Long = 0) {

    internal val _state = MutableStateFlow(State(settings = initialSettings, phase = initial))
    /** The complete model state — every consumer reads it, and only the model writes it. */
    val state: StateFlow<State> = _state.asStateFlow()

    private var cachedClient: RouterDriver? = null

    /** [clock] timestamp of when the current finished phase appeared; null while not finished. */
    internal var resultShownAt: Long? = if (initial.isFinished) clock() - restoredPhaseAge else null

    /** The SSID the console was on when the current finished phase appeared. */
    internal var resultDeviceNetwork: String? = null

    companion object

    /**
     * Records the outcome of a sign-in: a success clears a pending sign-in blocker, and a refusal
     * while on the router's Wi-Fi sets one.
     */
    private fun noteSignIn(error: RouterSyncError?) {
        if (error == null) {
            if (current.routerSignInBlocked) {
                val before = _state.value.phase
                _state.update { it.copy(signInError = null) }
                val after = _state.value
                // The timestamps move only when the phase changes, so an unchanged finished phase
                // keeps its original show time.
                if (after.phase != before) {
                    resultShownAt = if (after.phase.isFinished) clock() else null
                    resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
                }
            }
            return
        }
        // A refusal seen from off the router's Wi-Fi sets no blocker, since joining the Wi-Fi may
        // still let the sign-in through.
        if (error.refusesSignIn && !isOffRouterWiFi()) {
            val before = _state.value.phase
            _state.update { it.copy(signInError = error) }
            val after = _state.value
            if (after.phase != before) {
                resultShownAt = if (after.phase.isFinished) clock() else null
                resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
            }
        }
    }

    /** Clears the sign-in blocker, drops the cached driver and refreshes. */
    suspend fun retryRouterSignIn() {
        val before = _state.value.phase
        _state.update { it.copy(signInError = null) }
        val after = _state.value
        // Same rule as in noteSignIn: only a phase change resets the show time and network.
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
        // Forget the driver so a driver from before the retry is not reused.
        cachedClient = null
        refresh()
    }

    /**
     * Reaches the router (unless the console is already on its Wi-Fi), refreshes the network and
     * scans. If the scan fails because the router refuses the sign-in while the console is off its
     * Wi-Fi, the console joins the router's Wi-Fi and scans once more.
     */
    suspend fun reachRouterThenScan(progress: (HandoffStep) -> Unit): Result<List<ScannedNetwork>> {
        val state = current
        // An unconfigured router fails here, before any Wi-Fi or driver work.
        if (!state.settings.isConfigured) {
            return Result.failure(RouterSyncError.RouterNotConfigured)
        }
        val handoff = Handoff(
            settings = state.settings,
            platform = platform,
            timing = timing,
            makeClient = makeClient,
            sleep = sleep,
            otherRouterSSIDs = state.otherRouterSSIDs)
        try {
            // This is the snapshot taken at entry. The network is refreshed after the reach so
            // later checks see the new one.
            if (!state.isOnRouterWiFi) {
                handoff.reachRouter(client(), progress)
                refreshNetwork()
            }
            progress(HandoffStep.Scanning)
            val scanned = scanNearRouter()
            val refusal = scanned.exceptionOrNull() as? RouterSyncError
            // Any other outcome is returned as is, including failures that are not a
            // RouterSyncError. Only a sign-in refusal while off the router's Wi-Fi gets one retry.
            if (refusal == null || !refusal.refusesSignIn || !isOffRouterWiFi()) {
                return scanned
            }
            // The sign-in was refused from off the router's Wi-Fi: join it and scan again.
            handoff.joinRouterWiFi(client(), progress)
            // Refresh after joining so the second scan runs against the network now joined.
            refreshNetwork()
            progress(HandoffStep.Scanning)
            return scanNearRouter()
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate; the catch-all below would otherwise turn it
            // into a failure Result.
            throw e
        } catch (error: Exception) {
            return Result.failure(error.asRouterSyncError())
        }
    }
}
