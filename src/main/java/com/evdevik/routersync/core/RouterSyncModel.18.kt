package com.evdevik.routersync.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs hand-offs and publishes their progress in one state flow. Each run carries its number, and
 * only the run whose number equals runID may post progress or clear the working flags.
 */
class RouterSyncModel(
    private val platform: WiFiPlatform,
    private val store: SettingsStore,
    internal val timing: Handoff.Timing,
    private val makeClient: (RouterSettings) -> RouterDriver,
    private val sleep: suspend (seconds: Double) -> Unit,
    internal val clock: () -> Long,
) {
    internal val _state = MutableStateFlow(State())
    private val state: StateFlow<State> = _state.asStateFlow()
    private var runID = 0
    internal var resultShownAt: Long? = null
    private var resultNetwork: String? = null
    internal var resultDeviceNetwork: String? = null
    private var cancelledByUser = false
    private var heldSuccess: Pair<Int, HandoffResult>? = null
    /**
     * SSID to typed password. Kept across runs until that SSID succeeds or its connection fails.
     */
    private val typedPasswords = HashMap<String, String>()
    private val failedRemembered = HashMap<String, String>()
    private var lastHandoff: Pair<String, Long>? = null

    data class Attempt(val ssid: String, val date: Long)

    /**
     * Updates the state; when the phase changes, records when a finished result was shown and
     * which network the device was on at that moment.
     */
    private inline fun setState(transform: (State) -> State) {
        val before = _state.value.phase
        _state.update(transform)
        val after = _state.value
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
    }

    /**
     * Hands the device off to a network through the router: picks the target, fills in a
     * password where one is missing, sends it and publishes the outcome. Returns false when
     * the hand-off failed.
     */
    internal suspend fun runHandOff(
        run: Int,
        password: String?,
        prompt: suspend (String) -> String?,
        target: HandoffTarget?,
        clonedMAC: String?,
    ): Boolean {
        fun sameRouter(id: String) = getCurrent().settings.id == id

        var explicitTarget = target
        val current = getCurrent()
        val pending = current.pendingTarget
        // Retry the pending target of a finished hand-off that the device has not joined yet.
        if (
            explicitTarget == null && current.phase.isFinished &&
            !current.isOnRouterWiFi && pending != null && pending.ssid == current.candidateSSID
        ) {
            // No retry when the device already sits on the pending network.
            if (current.currentNetwork?.ssid != pending.ssid) explicitTarget = pending
        }

        // A success held by an earlier run must not be shown for this one.
        heldSuccess = null
        // Captured before the hand-off so that results are written only if the model still points
        // at the same router.
        val routerID = getCurrent().settings.id

        val handoff = Handoff(
            routerSettings = getCurrent().settings,
            wifiManager = platform,
            timing = timing,
            clientFactory = makeClient,
            sleep = sleep,
            othersRouterSSIDs = getCurrent().otherRouterSSIDs,
        )

        // The password the person typed; an empty one counts as none.
        var typedPassword: String? = password?.ifEmpty { null }
        val asking: suspend (String) -> String? = { ssid ->
            prompt(ssid)?.also { typedPassword = it }
        }
        val progress: (HandoffStep) -> Unit = { step ->
            if (runID == run) setState { it.copy(phase = Phase.Working(step)) }
        }

        var warmTarget = explicitTarget
        if (warmTarget != null) {
            val typedNow = typedPassword
            if (typedNow != null) {
                warmTarget = warmTarget.copy(password = typedNow, passwordSource = HandoffTarget.PasswordSource.PERSON)
            }
            if (warmTarget.password == null && warmTarget.security != CurrentNetwork.Security.OPEN) {
                warmTarget = warmTarget.copy(password = triedPassword(warmTarget.ssid))
            }
        }
        setState {
            it.copy(
                phase = Phase.Working(if (explicitTarget == null) HandoffStep.ReadingNetwork else HandoffStep.ReachingRouter),
                isWorking = true,
                pendingTarget = warmTarget ?: it.pendingTarget,
                hasExplicitTarget = explicitTarget != null,
                isStopping = false,
            )
        }

        var attempted: HandoffTarget? = null
        try {
            val useClone =
                getCurrent().cloneDeviceMAC && client().supportsMACClone
            // A snapshot, so entries added during this run do not change the lookups below.
            val failed = HashMap(failedRemembered)
            var handoffTarget: HandoffTarget
            val picked = warmTarget
            if (picked != null) {
                var ready = if (typedPassword != null) picked else preferSystemPassword(picked)
                if (useClone && ready.clonedMAC == null) {
                    // Clone this device's own MAC when the target names none.
                    val deviceMAC = try {
                        platform.currentMACAddress()
                    } catch (stopped: CancellationException) {
                        throw stopped
                    } catch (e: Exception) {
                        null
                    }
                    ready = ready.copy(clonedMAC = deviceMAC?.let { MACAddress.normalize(it) })
                }
                handoffTarget = ready
            } else {
                handoffTarget = try {
                    val passwordFor = { ssid: String ->
                        typedPassword ?: typedPasswords[ssid]
                            ?: store.rememberedPassword(ssid)?.takeUnless { it == failed[ssid] }
                    }
                    var captured = handoff.captureCurrentNetwork(
                        onPasswordForReconnect = passwordFor,
                        prompt = asking,
                        cloneDeviceMAC = useClone,
                        progress = progress,
                    )
                    // A password the person typed keeps its origin.
                    if (captured.password != null &&
                        (captured.password == typedPassword || captured.password == typedPasswords[captured.ssid])
                    ) {
                        captured = captured.copy(passwordSource = HandoffTarget.PasswordSource.PERSON)
                    }
                    val old = failed[captured.ssid]
                    // With nothing else to offer, the refused password is tried again, marked
                    // DEVICE so it stays set aside if refused again.
                    if (captured.password == null && old != null) {
                        captured = captured.copy(password = old, passwordSource = HandoffTarget.PasswordSource.DEVICE)
                    }
                    captured
                } catch (already: RouterSyncError.AlreadyOnRouter) {
                    // Already on the router: fall back to the pending target, if there is one.
                    var fallback = getCurrent().pendingTarget ?: throw already
                    val typedNow = typedPassword
                    fallback = if (typedNow != null) {
                        fallback.copy(password = typedNow, passwordSource = HandoffTarget.PasswordSource.PERSON)
                    } else {
                        preferSystemPassword(fallback)
                    }
                    if (fallback.password == null && fallback.security != CurrentNetwork.Security.OPEN) {
                        fallback = fallback.copy(password = triedPassword(fallback.ssid))
                    }
                    // No prompt when the router is the password source or the network is open.
                    if (fallback.password == null && fallback.security != CurrentNetwork.Security.OPEN &&
                        fallback.passwordSource != HandoffTarget.PasswordSource.ROUTER
                    ) {
                        asking(fallback.ssid)?.let {
                            fallback = fallback.copy(password = it, passwordSource = HandoffTarget.PasswordSource.PERSON)
                        }
                    }
                    fallback
                }
            }
            // A supplied clone MAC wins over the one read or captured above.
            clonedMAC?.let { MACAddress.normalize(it) }?.let { handoffTarget = handoffTarget.copy(clonedMAC = it) }

            // A run cancelled while picking the target never reaches the router.
            currentCoroutineContext().ensureActive()

            val sending = handoffTarget
            // The typed password is cached per SSID only if it is the one being sent, so a retry
            // reuses it.
            typedPassword?.let { if (sending.password == it) typedPasswords[sending.ssid] = it }
            attempted = sending
            // Stored before sending so a failed or stopped hand-off can be retried against the
            // same target.
            setState { it.copy(pendingTarget = sending, lastAttempt = Attempt(sending.ssid, clock())) }
            val send = handoff.send(sending, progress)

            // Remember the password that worked; a later unknown arrival auto-reconnects.
            store.remember(send.usedPassword, send.ssid)
            typedPasswords.remove(send.ssid)
            failedRemembered.remove(send.ssid)

            lastHandoff = Pair(routerID, clock.invoke())
            resultNetwork = send.ssid
            if (sameRouter(routerID)) {
                setState { it.copy(router = RouterState.Status(send.status), routerNotice = null) }
                remember(send.status)
                noteUsed(send.ssid)
                if (!getCurrent().knownSSIDs.contains(send.ssid)) {
                    val ssids = listOf(send.ssid) + getCurrent().knownSSIDs
                    store.setKnownSSIDs(ssids)
                    setState { it.copy(knownSSIDs = ssids) }
                }
            }
            // The success is held until finishing completes. If finishing outlasts
            // timing.finishLimit, the timer shows it early.
            heldSuccess = Pair(run, send)
            setState { it.copy(arrival = null, self = null) }
            // coroutineScope waits for its children, so the timer is cancelled as soon as
            // finishing returns. Without that, every hand-off would wait out the whole
            // finishLimit.
            coroutineScope {
                // Shows the held success if finishing takes too long.
                val limit = launch {
                    sleep(timing.finishLimit)
                    showHeldSuccess(run)
                }
                finishHandOff(run, routerID, send)
                limit.cancel()
            }
            showHeldSuccess(run)

            return true
        } catch (error: Throwable) {
            // A held success from a newer run is left in place.
            if (heldSuccess?.first == run) heldSuccess = null
            resultNetwork = attempted?.ssid ?: getCurrent().pendingTarget?.ssid
            val resetRouter = { router: RouterState -> router }
            // A stop by the person is not a failure. It returns to Idle, drops the pending target
            // and rethrows as a cancellation.
            if (cancelledByUser) {
                attempted?.let { typedPasswords.remove(it.ssid) }
                setState {
                    it.copy(
                        phase = Phase.Idle,
                        router = resetRouter(it.router),
                        pendingTarget = null,
                        hasExplicitTarget = false,
                    )
                }
                throw (error as? CancellationException) ?: CancellationException("Stopped by the person")
            }
            // Once the coroutine is no longer active, any error is reported as Cancelled instead
            // of being mapped.
            val failure: RouterSyncError = if (currentCoroutineContext().isActive) {
                asRouterSyncError(error)
            } else {
                RouterSyncError.Cancelled
            }
            val sent = attempted
            // Passwords are only touched when the refused network is the one actually sent.
            if (failure is RouterSyncError.ConnectFailed && sent != null && sent.ssid == failure.ssid) {
                typedPasswords.remove(failure.ssid)
                // A remembered password the network refused is kept aside so it is not offered again.
                val tried = sent.password
                // Only a stored password the network refused is set aside. A typed one is simply
                // forgotten, so the person is asked again.
                if (sent.passwordSource != HandoffTarget.PasswordSource.PERSON && tried != null &&
                    tried == store.rememberedPassword(failure.ssid)
                ) {
                    failedRemembered[failure.ssid] = tried
                }
            }
            setState { it.copy(phase = Phase.Failed(failure), router = resetRouter(it.router)) }
            // The failure is published before the cancellation is rethrown. Refreshing and the
            // sign-in note only happen for real failures.
            if (error is CancellationException) throw error
            refreshNetwork()
            if (sameRouter(routerID) && failure.refusesSignIn) noteSignIn(failure)
            return false
        } finally {
            // Runs on success, failure and cancellation, but leaves the flags alone once a newer
            // run owns runID.
            setState { if (runID == run) it.copy(isWorking = false, isStopping = false) else it }
        }
    }
}
