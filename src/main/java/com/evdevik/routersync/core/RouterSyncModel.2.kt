package com.evdevik.routersync.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * After every state update, a phase change stamps resultShownAt and resultDeviceNetwork when the
 * new phase is finished and clears them otherwise.
 */
class RouterSyncModel(
    private val store: SettingsStore,
    private val verifyLicense: ((String) -> ProLicense?)? = null,
    internal val clock: () -> Long
) {
    internal val _state: MutableStateFlow<State>
    val state: StateFlow<State>
    private var cachedClient: RouterDriver? = null
    internal var resultShownAt: Long? = null
    internal var resultDeviceNetwork: String? = null
    private var revocationCheckedAt: Long? = null

    companion object

    /// Verifies a licence key offline. Unless its order is revoked, the key is stored and Pro is turned on.
    /// Returns the verified licence, or null if it is rejected or revoked.
    fun activateLicense(text: String): ProLicense? {
        // Without a verifier every key is rejected.
        val license = (verifyLicense?.invoke(text) ?: return null)
        // A revoked order unlocks and persists nothing; the declined licence is only recorded in the state.
        if (ProLicense.isRevoked(license.order, store.revokedOrders)) {
            // The phase is read before the update so that a change caused by it can be detected.
            val priorPhase = _state.value.phase
            _state.update { it.copy(revokedLicense = license) }
            // A phase change stamps the result time and network, or clears them while unfinished.
            val shown = _state.value
            if (shown.phase != priorPhase) {
                resultShownAt = if (shown.phase.isFinished) clock() else null
                resultDeviceNetwork = if (shown.phase.isFinished) shown.currentNetwork?.ssid else null
            }
            return null
        }
        store.license = license.key
        store.pro = true
        // A new licence is checked against the revocation list without waiting for the usual interval.
        revocationCheckedAt = null
        val priorPhase = _state.value.phase
        _state.update { it.copy(isPro = true, license = license, revokedLicense = null) }
        val shown = _state.value
        if (shown.phase != priorPhase) {
            resultShownAt = if (shown.phase.isFinished) clock() else null
            resultDeviceNetwork = if (shown.phase.isFinished) shown.currentNetwork?.ssid else null
        }
        return license
    }

    /// The periodic remote revocation check, testable with an injected fetch and clock: at most one
    /// download attempt per 12h (the moment is consumed up front, so a failed fetch waits too and keeps
    /// the cached list). A successful fetch is cached, and if the current licence is among the revoked
    /// orders it is struck immediately: key removed, Pro off.
    suspend fun checkLicenseRevocation(
        now: Long = System.currentTimeMillis(),
        fetch: suspend () -> List<String>?
    ) {
        // Without an active licence nothing is fetched and the check time is not consumed.
        val grant = current.license ?: return
        val lastCheck = revocationCheckedAt
        // 12 hours
        if (lastCheck != null && now - lastCheck < 43_200_000L) return
        revocationCheckedAt = now
        // A thrown exception or a null result returns here and leaves the cached revokedOrders as
        // they were.
        val revoked = runCatching { fetch() }.getOrNull() ?: return
        // The list is cached even when the current licence is not on it, so a later
        // activateLicense refuses revoked orders offline.
        store.revokedOrders = revoked
        // The re-read guard keeps a licence changed during the fetch from being struck.
        if (current.license == grant && ProLicense.isRevoked(grant.order, revoked)) {
            store.license = null
            store.pro = false
            val priorPhase = _state.value.phase
            _state.update { it.copy(isPro = false, license = null, revokedLicense = grant) }
            val shown = _state.value
            if (shown.phase != priorPhase) {
                resultShownAt = if (shown.phase.isFinished) clock() else null
                resultDeviceNetwork = if (shown.phase.isFinished) shown.currentNetwork?.ssid else null
            }
        }
    }

    /// Re-reads the settings store. A different router (id, host or kind) drops the owed bands and the
    /// router state; a changed sign-in clears the options. The saved routers and network lists are
    /// taken from the store.
    fun reloadFromStore() {
        val fresh = store.loadSettings()
        val previous = current.settings
        val targetGone = fresh.id != previous.id || fresh.host != previous.host || fresh.kind != previous.kind
        // Any settings difference drops the cached driver, not only a new target.
        if (fresh != previous) cachedClient = null
        if (targetGone) forgetOwedBands()
        // This is checked separately from targetGone, so options are cleared even when the same
        // router is kept.
        val signInChanged = fresh.signsInDifferently(previous)
        if (signInChanged) {
            val priorPhase = _state.value.phase
            _state.update { it.copy(options = null) }
            val shown = _state.value
            if (shown.phase != priorPhase) {
                resultShownAt = if (shown.phase.isFinished) clock() else null
                resultDeviceNetwork = if (shown.phase.isFinished) shown.currentNetwork?.ssid else null
            }
        }
        val priorPhase = _state.value.phase
        _state.update {
            val cleared = if (targetGone) it.withoutRouterState(fresh) else it
            cleared.copy(
                routers = store.routers,
                knownSSIDs = store.knownSSIDs,
                recentSSIDs = store.recentSSIDs,
                lastRouter = store.lastRouter,
                ignoredSSIDs = store.ignoredSSIDs,
                router = if (targetGone) {
                    // A configured new target starts as Unknown, and an unconfigured one as
                    // NotConfigured.
                    if (fresh.isConfigured) RouterState.Unknown else RouterState.NotConfigured
                } else it.router,
                pendingTarget = if (targetGone && !it.isWorking) null else it.pendingTarget,
                settings = fresh,
            )
        }
        val shown = _state.value
        if (shown.phase != priorPhase) {
            resultShownAt = if (shown.phase.isFinished) clock() else null
            resultDeviceNetwork = if (shown.phase.isFinished) shown.currentNetwork?.ssid else null
        }
    }

    /// Switches the active router to another saved one and refreshes it. Refuses the active router,
    /// an unknown id, and while an operation is running or switching is not allowed.
    suspend fun switchRouter(id: String): Boolean {
        val state = current
        val target = state.routers.firstOrNull { it.id == id }
        if (id == state.settings.id || state.isWorking || !state.canSwitchRouters || target == null) return false
        updateSettings(target)
        // The router is refreshed only after the new settings have been handed to updateSettings.
        refreshRouter()
        return true
    }

    /// Hands a new router to updateSettings. Returns whether it was taken (false while an operation is
    /// running, when adding is not allowed, or when the id is already saved).
    fun addRouter(new: RouterSettings): Boolean {
        val state = current
        // Duplicates are detected by id only, so a router with the same host but a new id is
        // accepted.
        if (state.isWorking || !state.canAddRouter || state.routers.any { it.id == new.id }) return false
        updateSettings(new)
        return true
    }
}
