package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RouterSyncModel(
    private val store: SettingsStore,
    private val clock: () -> Long,
) {
    private val _state = MutableStateFlow(State())
    private val state: StateFlow<State> = _state.asStateFlow()
    /** When the current finished result was first shown; null while no result is shown. */
    private var resultShownAt: Long? = null
    /**
     * Device SSID at the time resultShownAt was set; cleared along with it.
     */
    private var resultDeviceNetwork: String? = null
    private val typedPasswords = HashMap<String, String>()
    private val failedRemembered = HashMap<String, String>()

    /** The last network offered for a handoff, and when. */
    data class Attempt(val ssid: String, val date: Long)

    suspend fun useKnownNetwork(ssid: String): Boolean {
        val network = current.knownNetworks.firstOrNull { it.ssid == ssid }
        // Locked networks are refused without starting a handoff.
        if (network?.isLocked == true) return false
        return handOff(
            target = HandoffTarget(
                ssid,
                store.rememberedPassword(ssid),
                CurrentNetwork.Security.SECURED,
                source = HandoffTarget.PasswordSource.ROUTER,
            ),
        )
    }

    suspend fun forget(ssid: String): RouterSyncError? {
        val client = client()
        // Without router-managed saved networks, forgetting is local only and the router is never
        // contacted.
        if (!client.managesSavedNetworks) {
            forgetLocally(ssid)
            return null
        }
        if (signInUnsafeHere) return RouterSyncError.NotOnRouterNetwork
        if (!client.isReachable(3.0)) return RouterSyncError.NotOnRouterNetwork
        return try {
            client.removeSaved(ssid)
            noteSignIn(null)
            // The local copy is dropped only after the router removal succeeds, so a failed
            // removal leaves the saved list unchanged.
            forgetLocally(ssid)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val failure = e.asRouterSyncError()
            noteSignIn(failure)
            failure
        }
    }

    private fun forgetLocally(ssid: String) {
        val names = current.knownSSIDs.filter { it != ssid }
        store.setKnownSSIDs(names)
        store.forgetPassword(ssid)
        typedPasswords.remove(ssid)
        failedRemembered.remove(ssid)
        val previousPhase = _state.value.phase
        _state.update { it.copy(knownSSIDs = names) }
        val next = _state.value
        if (next.phase != previousPhase) {
            // Restamped only when the phase actually changes, so a result that stays shown keeps
            // its first shown time.
            resultShownAt = if (next.phase.isFinished) clock() else null
            resultDeviceNetwork = if (next.phase.isFinished) next.currentNetwork?.ssid else null
        }
    }

    fun dismissResult() {
        // A result cannot be dismissed while work is in progress.
        if (current.isWorking) return
        val previousPhase = _state.value.phase
        _state.update { it.copy(phase = Phase.Idle, error = null) }
        val next = _state.value
        if (next.phase != previousPhase) {
            resultShownAt = if (next.phase.isFinished) clock() else null
            resultDeviceNetwork = if (next.phase.isFinished) next.currentNetwork?.ssid else null
        }
    }

    fun setAutoMode(mode: AutoMode): Boolean {
        // Any mode other than OFF needs Pro.
        if (mode != AutoMode.OFF && !current.isPro) return false
        store.setAutoMode(mode)
        val previousPhase = _state.value.phase
        _state.update { it.copy(autoMode = mode) }
        val next = _state.value
        if (next.phase != previousPhase) {
            resultShownAt = if (next.phase.isFinished) clock() else null
            resultDeviceNetwork = if (next.phase.isFinished) next.currentNetwork?.ssid else null
        }
        return true
    }

    fun autoHandoffCandidate(now: Long = System.currentTimeMillis()): String? {
        // One snapshot, so every check below reads the same state.
        val current = current
        if (current.autoMode == AutoMode.OFF ||
            !current.isPro ||
            !current.settings.isConfigured ||
            current.settings.trimmedSSID.isEmpty() ||
            current.isWorking
        ) {
            return null
        }
        if (current.routerSignInBlocked) return null
        val network = current.currentNetwork ?: return null
        if (current.isOnRouterWiFi || current.ignoredSSIDs.contains(network.ssid)) return null
        if (current.routerAlreadyOnNetwork(now)) return null
        // The same network is not offered again within ten minutes.
        val lastAttempt = current.lastAttempt
        // With the attempt at t, a check at t + 599_999 returns null and one at t + 600_000 offers
        // it again. A different SSID is never held back by this.
        if (lastAttempt != null && lastAttempt.ssid == network.ssid && now - lastAttempt.date < 600_000L) {
            return null
        }
        return network.ssid
    }

    fun ignore(ssid: String) {
        // Already ignored, so nothing is written.
        if (current.ignoredSSIDs.contains(ssid)) return
        val names = current.ignoredSSIDs + ssid
        store.setIgnoredSSIDs(names)
        val previousPhase = _state.value.phase
        _state.update { it.copy(ignoredSSIDs = names) }
        val next = _state.value
        if (next.phase != previousPhase) {
            resultShownAt = if (next.phase.isFinished) clock() else null
            resultDeviceNetwork = if (next.phase.isFinished) next.currentNetwork?.ssid else null
        }
    }

    fun unignore(ssid: String) {
        val names = current.ignoredSSIDs.filter { it != ssid }
        store.setIgnoredSSIDs(names)
        val previousPhase = _state.value.phase
        _state.update { it.copy(ignoredSSIDs = names) }
        val next = _state.value
        if (next.phase != previousPhase) {
            resultShownAt = if (next.phase.isFinished) clock() else null
            resultDeviceNetwork = if (next.phase.isFinished) next.currentNetwork?.ssid else null
        }
    }

    fun noteOffered(ssid: String) {
        val previousPhase = _state.value.phase
        // This stamp uses the system clock, the same base as the default `now` in
        // autoHandoffCandidate, not the injected clock.
        _state.update { it.copy(lastAttempt = Attempt(ssid, System.currentTimeMillis())) }
        val next = _state.value
        if (next.phase != previousPhase) {
            resultShownAt = if (next.phase.isFinished) clock() else null
            resultDeviceNetwork = if (next.phase.isFinished) next.currentNetwork?.ssid else null
        }
    }
}
