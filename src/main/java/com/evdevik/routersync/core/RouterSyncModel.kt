package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/** True when the sign-in details (id, kind, host, username or admin password) differ. */
private fun signsInDifferently(settings: RouterSettings, other: RouterSettings): Boolean =
    settings.id != other.id ||
        settings.kind != other.kind ||
        settings.host != other.host ||
        settings.username != other.username ||
        settings.adminPassword != other.adminPassword

/**
 * Holds RouterSync's [State] as a [StateFlow] and applies changes to the stored settings.
 *
 * The router client ([makeClient]), the sleep, the licence check ([verifyLicense]) and the
 * [clock] are injectable.
 */
class RouterSyncModel(
    private val platform: WiFiPlatform,
    val store: SettingsStore,
    private val timing: Handoff.Timing = Handoff.Timing(),
    private val makeClient: (RouterSettings) -> RouterDriver = Handoff.defaultClient,
    private val sleep: suspend (Double) -> Unit = Handoff.defaultSleep,
    private val verifyLicense: ((String) -> ProLicense?)? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** The last network offered for a handoff, and when. */
    data class Attempt(val ssid: String, val date: Long)

    data class State(
        val phase: Phase = Phase.Idle,
        val isWorking: Boolean = false,
        val currentNetwork: CurrentNetwork? = null,
        val networkIssue: RouterSyncError? = null,
        val router: RouterState = RouterState.Unknown,
        val pendingTarget: HandoffTarget? = null,
        val runsChosenTarget: Boolean = false,
        val ignoredSSIDs: List<String> = listOf(),
        val lastAttempt: Attempt? = null,
        val knownSSIDs: List<String> = listOf(),
        val recentSSIDs: List<String> = listOf(),
        val lastRouter: RouterSnapshot? = null,
        val vpn: VPNStatus? = null,
        val vpnIssue: VPNIssue? = null,
        val isSwitchingVPN: Boolean = false,
        val vpnError: RouterSyncError? = null,
        val backup: BackupConnection? = null,
        val routers: List<RouterSettings> = listOf(),
        val settings: RouterSettings = RouterSettings(),
        val cloneDeviceMAC: Boolean = false,
        val autoMode: AutoMode = AutoMode.OFF,
        val isPro: Boolean = false,
        val license: ProLicense? = null,
        val internet: InternetCheck? = null,
        val hotelLoginLength: Long? = null,
        val dnsRelaxedForLogin: Boolean = false,
        val tunesBands: Boolean = false,
        val bandNote: String? = null,
        val addressNote: String? = null,
        val otherRouterSSIDs: List<String> = listOf(),
        val routerSignInError: RouterSyncError? = null,
        val isFinishing: Boolean = false,
        val revokedLicense: ProLicense? = null,
        /** The router keeps no saved networks, so the app keeps its own list. */
        val appKeepsSavedNetworks: Boolean = false,
    ) {
        /** On the router's Wi-Fi: its own SSID or one of the router's other SSIDs. With no router SSID set, no network counts. */
        val isOnRouterWiFi: Boolean
            get() = currentNetwork?.ssid?.let { ssid ->
                settings.trimmedSSID.isNotEmpty() && (ssid == settings.trimmedSSID || ssid in otherRouterSSIDs)
            } ?: false

        /** A refused router sign-in stands until the person retries it. */
        val routerSignInBlocked: Boolean get() = routerSignInError != null

        val needsSetup: Boolean get() = !settings.isConfigured

        /** The network a handoff would carry: the device's own, unless it is the router's. */
        val candidateSSID: String? get() = currentNetwork?.takeUnless { isOnRouterWiFi }?.ssid

        val candidateSecurity: CurrentNetwork.Security
            get() = currentNetwork?.takeUnless { isOnRouterWiFi }?.security ?: CurrentNetwork.Security.UNKNOWN

        val canHandOff: Boolean get() = !isWorking && !needsSetup && candidateSSID != null

        val needsHotelLogin: Boolean get() = internet is InternetCheck.LoginRequired

        /** The portal's login page; without one, the probe page, which a portal redirects to its own. */
        val hotelLoginURL: String
            get() = (internet as? InternetCheck.LoginRequired)?.url ?: "http://captive.apple.com/hotspot-detect.html"

        /** The network the router is on upstream, else the one it was last seen on. */
        val hotelNetwork: String? get() = (router as? RouterState.Status)?.status?.ssid ?: lastRouter?.ssid

        /** The router is online through its backup uplink (a phone or modem). */
        val isOnBackup: Boolean get() = backup?.state == BackupConnection.State.ACTIVE

        /** This device is on the router's own 2.4 GHz Wi-Fi. */
        val isOnRouter24: Boolean get() = isOnRouterWiFi && WiFiBand.of(currentNetwork?.band) == WiFiBand.GHZ24

        /** Band tuning reads and writes GL.iNet's Wi-Fi and MLO configs (see BandPlan). */
        val supportsBandTuning: Boolean get() = settings.kind == RouterKind.GLINET

        val canSwitchRouters: Boolean get() = isPro

        /** A first router is free; more need Pro. */
        val canAddRouter: Boolean get() = isPro || routers.isEmpty()

        /** The router's saved networks: the one in use first, then the most recent. Without Pro, 3 are free and the rest locked. */
        val knownNetworks: List<KnownNetwork>
            get() {
                val active = (router as? RouterState.Status)?.status?.takeIf { it.isConnected }?.ssid
                val rank = recentSSIDs.withIndex().associate { it.value to it.index }
                return knownSSIDs.withIndex().sortedWith { l, r -> compareKnownNetworks(active, rank, l, r) }
                    .mapIndexed { i, n -> KnownNetwork(n.value, n.value == active, !isPro && i >= 3) }
            }

        val lockedNetworkCount: Int get() = knownNetworks.count { it.isLocked }

        /** The router is on the candidate network already: by its status, else by a snapshot from the last ten minutes. */
        fun routerAlreadyOnNetwork(now: Long = System.currentTimeMillis()): Boolean {
            val ssid = candidateSSID ?: return false
            val status = (router as? RouterState.Status)?.status
            if (status != null) return status.isConnected && status.ssid == ssid
            val last = lastRouter ?: return false
            return last.online && last.ssid == ssid && now - last.date < 600_000L
        }


        // Orders known networks: the active one first, then by rank (unranked last),
        // then by original position.
        private fun compareKnownNetworks(
            active: String?,
            rank: Map<String, Int>,
            lhs: IndexedValue<String>,
            rhs: IndexedValue<String>
        ): Int {
            val (left, right) = lhs.value to rhs.value
            // This branch is taken only when exactly one side is the active network, which then
            // sorts first. When active is null, no non-null name matches, so this step never
            // reorders anything.
            if ((left == active) != (right == active)) {
                return if (left == active) -1 else 1
            }
            // A missing rank becomes Int.MAX_VALUE so unranked names sort after ranked ones. A
            // stored rank of Int.MAX_VALUE ties with unranked.
            val leftRank = rank[left] ?: Int.MAX_VALUE
            val rightRank = rank[right] ?: Int.MAX_VALUE
            if (leftRank != rightRank) {
                // compareTo is used instead of subtraction, which could overflow against
                // Int.MAX_VALUE.
                return leftRank.compareTo(rightRank)
            }
            // The original index breaks the remaining ties, so equal names keep their input order.
            // For example, with active "B", ranks {A=2, C=1} and input [A, B, C, D], the order is
            // B, C, A, D.
            return lhs.index.compareTo(rhs.index)
        }
    }

    /** Readiness of the configured router. */
    sealed interface RouterState {
        data object NotConfigured : RouterState
        data object Unknown : RouterState
        data object Checking : RouterState
        data object Unreachable : RouterState
        data class Status(val status: RepeaterStatus) : RouterState
        data class Error(val message: String) : RouterState
    }

    sealed interface Phase {
        data object Idle : Phase
        data class Working(val step: HandoffStep) : Phase
        data class Succeeded(val result: HandoffResult) : Phase
        data class Failed(val error: RouterSyncError) : Phase

        /**
         * Only Succeeded and Failed count as finished; Idle and Working do not.
         */
        val isFinished: Boolean get() = this is Succeeded || this is Failed
    }

    companion object {
        /**
         * 600_000 ms, ten minutes.
         */
        private const val RESULT_TTL_MS = 10 * 60_000L
    }

    private val _state = MutableStateFlow(run {
        // The stored licence key is verified once, when the model is created.
        val license = store.license?.let { verifyLicense?.invoke(it) }
        val settings = store.loadSettings()
        State(
            cloneDeviceMAC = store.cloneDeviceMAC,
            autoMode = store.autoMode,
            // With a verifier, only a verified key counts as pro.
            isPro = verifyLicense?.let { license != null } ?: store.isPro,
            license = license,
            ignoredSSIDs = store.ignoredSSIDs,
            knownSSIDs = store.knownSSIDs,
            recentSSIDs = store.recentSSIDs,
            lastRouter = store.lastRouter,
            tunesBands = store.tunesBands,
            dnsRelaxedForLogin = store.settingsBefore("dns", store.loadSettings().id) != null,
            routers = store.routers,
            settings = settings,
            otherRouterSSIDs = store.otherRouterSSIDs(store.loadSettings().id),
        )
    })
    val state: StateFlow<State> = _state.asStateFlow()
    // This is a snapshot: a read before and after an update can differ.
    val current: State get() = _state.value

    private var cachedClient: RouterDriver? = null

    private var runID = 0

    /** When the current phase became finished; null while it is not finished. */
    private var resultShownAt: Long? = null

    private var resultNetwork: String? = null

    /** SSID the device was on when the phase became finished. */
    private var resultDeviceNetwork: String? = null

    private var otherRouterSSIDsRead = false

    private var revocationCheckedAt: Long? = null

    /** Set by a handoff that reported success; cleared once an internet check comes back other than offline. */
    @Volatile
    private var justHandedOff = false

    /** Whether a band restore is still owed to the router. */
    private var bandsOwed = false

    private var unconfirmedRestores = 0

    private var backupConnectingSince = 0L

    private var handoffTask: Job? = null

    private var cancelledByUser = false

    /** A success held back until the internet check is no longer offline, with its run number. */
    private var heldSuccess: Pair<Int, HandoffResult>? = null

    /**
     * SSID to typed password. Kept across runs until that SSID succeeds or its connection fails.
     */
    private val typedPasswords = HashMap<String, String>()

    private val failedRemembered = HashMap<String, String>()

    private var lastHandoff: Pair<String, Long>? = null

    private var pendingVPN: Boolean? = null
    private var vpnRunID = 0

    // In-memory per-SSID DNS-fallback disables.
    private val dnsDisabledSSIDs = mutableSetOf<String>()

    private var initialSyncFinished = false

    /** Updates the state; when the phase changes, notes when a finished result was shown and which
     *  network the device was on at that moment.
     */
    private inline fun applyState(transform: State.() -> State) {
        val oldPhase = _state.value.phase
        _state.update(transform)
        val newState = _state.value
        if (newState.phase != oldPhase) {
            // Only a change into a finished phase records a time; any other phase change clears
            // it.
            resultShownAt = if (newState.phase.isFinished) clock() else null
            resultDeviceNetwork = if (newState.phase.isFinished) newState.currentNetwork?.ssid else null
        }
    }

    fun updateSettings(new: RouterSettings) {
        val old = current.settings
        // Equal settings cause no store write and no client reset.
        if (new == old) return
        // The active router can't be switched while a handoff is working.
        if (new.id != old.id && current.isWorking) return
        store.save(new)
        // Any change to the settings drops the cached client, so the next use builds a fresh one
        // from the new settings.
        cachedClient = null
        if (signsInDifferently(new, old)) {
            val before = _state.value.phase
            _state.update { it.copy(routerSignInError = null) }
            val after = _state.value
            if (after.phase != before) {
                // The finish time and device SSID are recorded only when this update actually
                // moved the phase. Entering a finished phase stamps them, and any other change
                // clears them.
                resultShownAt = if (after.phase.isFinished) clock() else null
                resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
            }
        }
        if (new.id != old.id) {
            // A different router: reset the router-specific state.
            store.setActiveRouterID(new.id)
            // A band restore owed to the old router must not be sent to the new one.
            forgetOwedBands()
            val before = _state.value.phase
            _state.update {
                it.withoutRouterState(new).copy(
                    phase = if (it.isWorking) it.phase else Phase.Idle,
                    addressNote = null,
                    knownSSIDs = store.knownSSIDs,
                    recentSSIDs = store.recentSSIDs,
                    lastRouter = store.lastRouter,
                    routers = store.routers,
                    settings = new,
                )
            }
            val after = _state.value
            if (after.phase != before) {
                resultShownAt = if (after.phase.isFinished) clock() else null
                resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
            }
            // Returning here skips the kind/host branch, whose work the switch above already
            // covers.
            return
        }
        // Same router, kind and host: only the stored settings change.
        if (new.kind == old.kind && new.host == old.host) {
            val before = _state.value.phase
            _state.update {
                it.copy(
                    routers = store.routers,
                    settings = new,
                )
            }
            val after = _state.value
            if (after.phase != before) {
                resultShownAt = if (after.phase.isFinished) clock() else null
                resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
            }
            return
        }
        // Kind or host changed: the stored network history no longer applies.
        store.knownSSIDs = emptyList()
        store.recentSSIDs = emptyList()
        store.lastRouter = null
        // The saved pre-change settings for this router are dropped, including pending ones. Undo
        // would otherwise restore values taken from a different kind or host.
        store.forgetSettingsBefore(new.id, keepingDNS = false)
        store.setOtherRouterSSIDs(emptyList(), new.id)
        forgetOwedBands()
        val before = _state.value.phase
        _state.update {
            it.withoutRouterState(new).copy(
                knownSSIDs = emptyList(),
                recentSSIDs = emptyList(),
                lastRouter = null,
                routers = store.routers,
                settings = new,
            )
        }
        val after = _state.value
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
    }

    // This also marks the other router's SSIDs as not yet read, so they will be read again.
    private fun forgetOwedBands() {
        bandsOwed = false
        unconfirmedRestores = 0
        otherRouterSSIDsRead = false
    }

    /** Clears the per-router parts of the state and reloads the stored DNS backup flag and SSIDs for [router]. */
    private fun State.withoutRouterState(router: RouterSettings): State {
        // Both values are read for [router], not the current settings, because the caller may be
        // switching routers.
        val otherSSIDs = store.otherRouterSSIDs(router.id)
        val hasDNSBackup = store.settingsBefore("dns", router.id) != null
        return copy(
            // A configured new target starts as Unknown, and an unconfigured one as NotConfigured.
            router = if (router.isConfigured) RouterState.Unknown else RouterState.NotConfigured,
            vpnIssue = VPNIssue.OutOfReach,
            vpn = null,
            dnsRelaxedForLogin = hasDNSBackup,
            bandNote = null,
            otherRouterSSIDs = otherSSIDs,
        )
    }

    fun setCloneDeviceMAC(value: Boolean) {
        store.cloneDeviceMAC = value
        // The store is written first, so the state never shows a value that was not saved.
        val before = _state.value.phase
        _state.update { it.copy(cloneDeviceMAC = value) }
        val after = _state.value
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
    }

    suspend fun setTunesBands(on: Boolean) {
        store.tunesBands = on
        val before = _state.value.phase
        _state.update { it.copy(tunesBands = on) }
        val after = _state.value
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
        // Turning tuning on cancels any owed restore. Turning it off restores the bands now, so
        // this must run in a coroutine.
        if (on) {
            bandsOwed = false
        } else {
            restoreBands()
        }
    }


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
        store.isPro = true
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
            store.isPro = false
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
        val signInChanged = signsInDifferently(fresh, previous)
        if (signInChanged) {
            val priorPhase = _state.value.phase
            _state.update { it.copy(routerSignInError = null) }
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
            _state.update { it.copy(internet = null) }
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
            val phaseBefore = _state.value.phase
            _state.update { it.copy(internet = result) }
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

    /**
     * Loosens the router's DNS settings so its sign-in page can be reached.
     * The previous DNS settings are kept in the store so they can be put back later.
     */
    private suspend fun relaxDNSForLogin(): Boolean {
        if (!canRelaxDNS) return false
        val id = current.settings.id
        val client = client()

        val currentDNS: JsonElement = try {
            client.dnsSettings()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return false
        val relaxed: JsonElement = DNSForLogin.relaxed(currentDNS) ?: return false

        // Saved before the write, so the old settings stay recoverable even if the write
        // half-applies; a saved value also makes canRelaxDNS false, which blocks a second relax.
        store.setSettingsBefore(currentDNS, "dns", id)
        val applied = try {
            client.setDNSSettings(relaxed)
            Unit
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (applied == null) {
            // Writing failed: if the router still has the old settings, nothing needs restoring.
            val after: JsonElement? = try {
                client.dnsSettings()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // The saved copy is cleared only when a re-read proves the old settings are intact; if
            // the re-read fails or differs, the router is treated as relaxed.
            if (after != null && DNSForLogin.matches(currentDNS, after)) {
                store.setSettingsBefore(null, "dns", id)
                return false
            }
        }

        val before = _state.value.phase
        _state.update { it.copy(dnsRelaxedForLogin = true) }
        val afterState = _state.value
        // The phase may be derived from dnsRelaxed, so the result time and network are recorded
        // only when this update changes the phase.
        if (afterState.phase != before) {
            resultShownAt = if (afterState.phase.isFinished) clock() else null
            resultDeviceNetwork = if (afterState.phase.isFinished) afterState.currentNetwork?.ssid else null
        }

        // Give the router time to apply the new settings.
        try {
            sleep(2.0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The settings are already written, so a failed wait still reports success.
            return true
        }
        return true
    }

    private val canRelaxDNS: Boolean
        get() {
            val state = current
            if (state.settings.kind == RouterKind.ASUS || state.routerSignInBlocked) return false
            if (platform.holdsRouterWiFiOnlyForApp && !state.isOnRouterWiFi) return false
            val connected = (state.router as? RouterState.Status)?.status?.isConnected == true
            // Relaxing again would overwrite the saved original with already relaxed settings.
            return connected && store.settingsBefore("dns", state.settings.id) == null
        }

    /**
     * Puts back the router's DNS settings saved before login, reads them again to check that
     * they took and then drops the saved copy. Does nothing while router sign-in is blocked
     * or unsafe here.
     */
    suspend fun restoreDNSAfterLogin() {
        val settings = current.settings
        val id = settings.id
        val priorDNS = store.settingsBefore(what = "dns", routerID = id)
        if (priorDNS == null) {
            val before = _state.value.phase
            _state.update { it.copy(dnsRelaxedForLogin = false) }
            val updated = _state.value
            if (updated.phase != before) {
                // The time and network are stamped only when the phase actually changes. They are
                // cleared if the new phase is not finished.
                resultShownAt = if (updated.phase.isFinished) clock() else null
                resultDeviceNetwork = if (updated.phase.isFinished) updated.currentNetwork?.ssid else null
            }
            return
        }
        if (current.routerSignInBlocked || signInUnsafeHere) return
        val router = client()

        // This local `current` shadows the member of the same name, so later checks use
        // `this.current` to reach the member.
        val current = try {
            router.dnsSettings()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }

        if (current == null) {
            store.setSettingsBefore(value = null, what = "dns", routerID = id)
            // Settings may have changed while the router calls were suspended. The pending flag is
            // cleared only if the same settings are still current.
            if (this.current.settings.id == id) {
                val before = _state.value.phase
                _state.update { it.copy(dnsRelaxedForLogin = false) }
                val updated = _state.value
                if (updated.phase != before) {
                    resultShownAt = if (updated.phase.isFinished) clock() else null
                    resultDeviceNetwork = if (updated.phase.isFinished) updated.currentNetwork?.ssid else null
                }
            }
            return
        }

        if (!DNSForLogin.matches(priorDNS, current)) {
            try {
                router.setDNSSettings(DNSForLogin.restoring(priorDNS, current))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed write is checked by reading the settings back below.
            }
            val after = try {
                router.dnsSettings()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } ?: return
            if (!DNSForLogin.matches(priorDNS, after)) return
        }

        store.setSettingsBefore(value = null, what = "dns", routerID = id)
        if (this.current.settings.id == id) {
            val before = _state.value.phase
            _state.update { it.copy(dnsRelaxedForLogin = false) }
            val updated = _state.value
            if (updated.phase != before) {
                resultShownAt = if (updated.phase.isFinished) clock() else null
                resultDeviceNetwork = if (updated.phase.isFinished) updated.currentNetwork?.ssid else null
            }
        }
    }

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
                    bandNote = L(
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
            settled({ client.wifiSettings() }) { is24Off(routerSSID, it) }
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
                    bandNote = L(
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
                    bandNote = L(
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

    /**
     * Turn the router's 2.4 GHz networks and their MLO back on, if the store holds their
     * prior settings.
     */
    internal suspend fun restoreBands() {
        val id = current.settings.id
        val pending =
            store.settingsBefore("wifi", id) != null || store.settingsBefore("mlo", id) != null
        if (!pending) {
            // No saved settings left means the bands were restored already; the ledger
            // must follow.
            bandsOwed = false
            store.setBandsTunedFor(null, id)
            return
        }
        // Signing in is not allowed now: leave the restore owed.
        if (current.routerSignInBlocked || signInUnsafeHere) {
            bandsOwed = true
            return
        }
        val client = client()
        val reachable = client.isReachable(2.0)
        var restored = false
        if (reachable) {
            val wifiOk = restore(
                what = "wifi",
                id = id,
                read = { client.wifiSettings() },
                write = { tuned -> client.setWiFiSettings(tuned) },
            )
            // Both restores run even when the wifi one fails, because their results are combined
            // only afterwards.
            val mloOk = restore(
                what = "mlo",
                id = id,
                read = { client.mloSettings() },
                write = { tuned -> client.setMLOSettings(tuned) },
            )
            // The two are stored independently, so one can land while the other lapses.
            restored = wifiOk && mloOk
            if (restored) {
                // The ledger is cleared only once the router is known to be back at its
                // prior settings.
                store.setBandsTunedFor(null, id)
            }
        }
        bandsOwed = !restored
        // A success resets the count. A failure adds one only when the router was reachable, so
        // time out of reach never counts as an unconfirmed restore.
        unconfirmedRestores = if (restored) 0 else unconfirmedRestores + (if (reachable) 1 else 0)
        val before = _state.value.phase
        _state.update {
            it.copy(
                bandNote = if (restored) {
                    L(
                        "Reti a 2,4 GHz e MLO del router di nuovo accese.",
                        "The router's 2.4 GHz networks and MLO are back on.",
                    )
                } else {
                    L(
                        "Non ho potuto riaccendere le reti a 2,4 GHz e la MLO del router: " +
                            "riprovo appena lo raggiungo.",
                        "RouterSync couldn't turn the router's 2.4 GHz networks and MLO back " +
                            "on. It will try again once the router is in reach.",
                    )
                }
            )
        }
        // Record when and on which network a finished phase was first shown.
        val after = _state.value
        // The timestamp and network change only when the phase differs from before this update.
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
    }

    /**
     * Bring one band back to its saved prior settings, trying up to six rounds three
     * seconds apart. Returns whether the band is now at its prior settings, or no longer
     * needs restoring at all.
     */
    private suspend fun restore(
        what: String,
        id: String,
        read: suspend () -> JsonElement?,
        write: suspend (JsonElement) -> Unit,
    ): Boolean {
        // Nothing saved for this band means nothing to restore, which counts as done.
        val saved = store.settingsBefore(what, id) ?: return true
        repeat(6) { attempt ->
            if (attempt > 0) {
                try {
                    // Waits only between rounds, so six rounds spend at most fifteen seconds
                    // sleeping. A failing sleep just moves on to the next read.
                    sleep(3.0)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the coroutine still stops the retries instead of
                    // being swallowed by the catch below.
                    throw e
                } catch (_: Exception) {
                }
            }
            val now = try {
                read()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            } ?: return@repeat
            if (BandPlan.matches(saved, now)) {
                // Already back at its prior settings, so the record is spent.
                store.setSettingsBefore(null, what, id)
                return true
            }
            try {
                write(BandPlan.restoringEnabled(saved, now))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The write failed: the next round reads first and sees what actually
                // happened.
                return@repeat
            }
        }
        // Six rounds passed without reading back a match. A write that did not throw still counts
        // only once a later read confirms it.
        return false
    }

    /**
     * Poll [read] up to five times, ~3 s apart, until [done] holds for a
     * reading, returning whether it ever did. A failed read counts as no
     * reading, and a failed sleep is ignored; only cancellation propagates.
     */
    private suspend fun settled(
        read: suspend () -> JsonElement?,
        done: (JsonElement) -> Boolean,
    ): Boolean {
        repeat(5) {
            val now = try {
                read()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (now != null && done(now)) return true
            // This sleep also runs after the fifth miss, so a full failure costs five reads and
            // about 15 s of sleeping before false is returned.
            try {
                sleep(3.0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        return false
    }

    // ---- Internet reachability (feeds both modes) ----

    /**
     * Record a captive-portal result, and turn it into the hotel session
     * record: when the login was observed, when it was last still good, and
     * the estimated session length. [now] defaults to the clock.
     */
    internal fun noteInternet(result: InternetCheck, now: Long = clock()) {
        // Captured before the update, so a LoginRequired to Online change can be seen as a fresh
        // login.
        val previous = current.internet
        val before = _state.value.phase
        _state.update { it.copy(internet = result) }
        val after = _state.value
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
        // A held success is shown on the first check that isn't offline, whether online or asking
        // for a login.
        if (result != InternetCheck.Offline) heldSuccess?.let { showHeldSuccess(it.first) }
        // Read the flag before it is cleared below, so the Online branch can still count this
        // check as the login a handoff made.
        val handedOff = justHandedOff
        if (result != InternetCheck.Offline) justHandedOff = false
        // Without a hotel network, the reachability result is still recorded, but no session is
        // kept.
        val id = current.hotelNetwork ?: return
        var session = store.loginSession(id) ?: HotelLoginSession()
        when (result) {
            InternetCheck.Online -> {
                // A login was just made if the portal was showing before, or
                // a handoff just reported success.
                if (previous is InternetCheck.LoginRequired || handedOff) {
                    session = session.copy(loggedInAt = now)
                }
                session = session.copy(lastOnline = now)
            }
            is InternetCheck.LoginRequired -> {
                // The login has expired: estimate the session length from how
                // long it was last seen online and how long until this
                // sighting, and forget the login time.
                val loggedInAt = session.loggedInAt
                val lastOnline = session.lastOnline
                // Both times are needed, and a lastOnline before loggedInAt would give a negative
                // span. For example, loggedInAt 1000, lastOnline 4600 and now 5000 pass 3600 and
                // 4000.
                if (loggedInAt != null && lastOnline != null && lastOnline >= loggedInAt) {
                    val length = HotelLoginSession.estimateLength(
                        lastOnline - loggedInAt,
                        now - loggedInAt,
                    )
                    // When no estimate comes back, the previous length is kept, but the login time
                    // is still forgotten.
                    session = session.copy(loggedInAt = null, length = length ?: session.length)
                }
            }
            // Offline says nothing about the session, so nothing is stored or shown.
            InternetCheck.Offline -> return
        }
        store.setLoginSession(session, id)
        // Show the updated session length.
        val beforeLength = _state.value.phase
        _state.update { it.copy(hotelLoginLength = session.length) }
        val afterLength = _state.value
        // A new session length can change the phase, so the result timestamp and network are kept
        // in step here too.
        if (afterLength.phase != beforeLength) {
            resultShownAt = if (afterLength.phase.isFinished) clock() else null
            resultDeviceNetwork = if (afterLength.phase.isFinished) afterLength.currentNetwork?.ssid else null
        }
    }

    /** Hand off back to the remembered hotel network, with its remembered password. */
    suspend fun reconnectHotelNetwork(): Boolean {
        // With no remembered hotel network, nothing is handed off.
        val ssid = current.hotelNetwork ?: return false
        return handOff(
            target = HandoffTarget(
                ssid = ssid,
                password = store.rememberedPassword(ssid),
                security = CurrentNetwork.Security.SECURED,
                passwordSource = HandoffTarget.PasswordSource.ROUTER,
            ),
        )
    }

    /**
     * Sign in to the router, scan for the networks in its reach, and return
     * the strongest sighting of each SSID other than the router's own and the
     * other routers' networks, sorted.
     *
     * Fails with [RouterSyncError.RouterNotConfigured] when no router is set
     * up, with [RouterSyncError.NotOnRouterNetwork] when signing in here is
     * unsafe or the router can't be reached, and otherwise with the sign-in
     * or scan error, which is also noted as the sign-in outcome.
     */
    suspend fun scanNearRouter(): Result<List<ScannedNetwork>> {
        val settings = current.settings
        if (!settings.isConfigured) return Result.failure(RouterSyncError.RouterNotConfigured)
        if (signInUnsafeHere) return Result.failure(RouterSyncError.NotOnRouterNetwork)
        val router = client()
        // An unreachable router means the device isn't on its network.
        if (!router.isReachable(3.0)) return Result.failure(RouterSyncError.NotOnRouterNetwork)
        try {
            router.login()
            // A successful login clears any earlier sign-in error before the scan. A scan failure
            // is then noted in its place.
            noteSignIn(null)
            val strongestBySSID = buildMap<String, ScannedNetwork> {
                for (network in router.scan()) {
                    // Skip the router's own network and the other routers' networks.
                    if (network.ssid == settings.trimmedSSID) continue
                    if (network.ssid in current.otherRouterSSIDs) continue
                    if (get(network.ssid).let { it == null || it.signal < network.signal }) {
                        put(network.ssid, network)
                    }
                }
            }
            return Result.success(
                strongestBySSID.values.sortedWith(
                    compareBy<ScannedNetwork> { it.ssid.lowercase() }.thenByDescending { it.signal },
                ),
            )
        } catch (e: CancellationException) {
            throw e // never swallow cancellation
        } catch (e: Exception) {
            val error = e.asRouterSyncError()
            noteSignIn(error)
            return Result.failure(error)
        }
    }

    /**
     * Records the outcome of a sign-in: a success clears a pending sign-in blocker, and a refusal
     * while on the router's Wi-Fi sets one.
     */
    private fun noteSignIn(error: RouterSyncError?) {
        if (error == null) {
            if (current.routerSignInBlocked) {
                val before = _state.value.phase
                _state.update { it.copy(routerSignInError = null) }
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
            _state.update { it.copy(routerSignInError = error) }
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
        _state.update { it.copy(routerSignInError = null) }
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

    // ---- Update ----

    suspend fun refreshNetwork() {
        runCatching {
            val cn = platform.currentNetwork()
            val before = _state.value.phase
            _state.update {
                it.copy(
                    currentNetwork = cn,
                    networkIssue = if (cn == null) RouterSyncError.NotOnWiFi else null,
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
                    networkIssue = err,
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
            _state.update { it.copy(phase = Phase.Idle, pendingTarget = null) }
            val after = _state.value
            if (after.phase != before) {
                resultShownAt = if (after.phase.isFinished) clock() else null
                resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
            }
        }
    }

    // ── Refresh ──────────────────────────────────────────────────────

    suspend fun refreshRouter() {
        if (!current.settings.isConfigured) {
            applyState {
                copy(router = RouterState.NotConfigured, vpn = null, vpnIssue = VPNIssue.OutOfReach, backup = null)
            }
            return
        }
        val blocked = current.routerSignInError
        if (blocked != null) {
            applyState { copy(router = RouterState.Error(blocked.message)) }
            return
        }
        // Never attempt a sign-in from a network where that isn't safe.
        if (signInUnsafeHere) {
            showOutOfReach()
            return
        }
        // An existing status stays on screen while re-checking instead of switching to Checking.
        if (current.router !is RouterState.Status) applyState { copy(router = RouterState.Checking) }

        val settingsID = current.settings.id
        // Captured before any suspension; a later run that changes runID makes this refresh stale.
        val generation = runID
        var router = client()
        // Quick reachability check with a short timeout.
        val reachable = router.isReachable(1.5)
        // Every suspension can overlap a settings change or a newer run, so each one is followed
        // by this check, and a stale refresh returns without touching state.
        if (!stillCurrent(settingsID, generation)) return
        if (!reachable) {
            // The router may have moved; follow it once before giving up.
            val onTheMove = followMovedRouter()
            if (!stillCurrent(settingsID, generation)) return
            if (!onTheMove) {
                showOutOfReach()
                return
            }
            router = client()
        }
        // The router answers on a different one of its kind's default hosts than the configured
        // one: carry the configuration over to it.
        val loadedSettings = current.settings
        // A blank or whitespace-only host falls back to the kind's default host.
        val entered = loadedSettings.host.trim().ifEmpty { loadedSettings.kind.defaultHost }
        val actual = router.displayHost
        // The configuration moves only when both hosts are among the kind's default hosts; a
        // custom host is never replaced.
        if (actual != entered
            && loadedSettings.kind.defaultHosts.contains(actual)
            && loadedSettings.kind.defaultHosts.contains(entered)
        ) {
            moveRouter(actual, entered)
        }

        try {
            val status = router.repeaterStatus()
            if (!stillCurrent(settingsID, generation)) return
            applyState { copy(router = RouterState.Status(status), routerSignInError = null) }
            remember(status)
            if (status.isConnected) {
                status.ssid?.let { noteUsed(it) }
            }

            // Read the other SSIDs saved on the router (kept per router) until they've been read
            // once, and again whenever the device is on a network other than the router's WiFi.
            if (!otherRouterSSIDsRead || (current.currentNetwork != null && !current.isOnRouterWiFi)) {
                val own = readOtherRouterSSIDs(router)
                if (!stillCurrent(settingsID, generation)) return
                // Null means the read failed: the flag stays false, so the next refresh tries
                // again.
                if (own != null) {
                    otherRouterSSIDsRead = true
                    // Writes to the store only when the list differs.
                    if (store.otherRouterSSIDs(settingsID) != own) store.setOtherRouterSSIDs(own, settingsID)
                    applyState { copy(otherRouterSSIDs = own) }
                }
            }

            // The router's saved networks become the known SSIDs; a failed read leaves the stored
            // list as it was.
            applyState { copy(appKeepsSavedNetworks = !router.managesSavedNetworks) }
            if (router.managesSavedNetworks) {
                // Cancellation is rethrown so it is never swallowed; any other failure reads as
                // null.
                val read = try {
                    router.savedNetworks()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                read?.let { saved ->
                    if (!stillCurrent(settingsID, generation)) return
                    // Duplicate SSIDs are removed.
                    val names = saved.map { it.ssid }.distinct()
                    store.knownSSIDs = names
                    applyState { copy(knownSSIDs = names) }
                }
            }
            if (!current.isSwitchingVPN) readVPN(router, settingsID)
            if (!stillCurrent(settingsID, generation)) return

            val backupConnection = try {
                router.backupConnection()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (!stillCurrent(settingsID, generation)) return
            val now = clock()
            val connecting = setOf(BackupConnection.State.CONNECTING, BackupConnection.State.NOT_CONNECTING)
            if (backupConnection != null && backupConnection.state in connecting) {
                // While the backup connection is negotiating, it shows as connecting for up to a
                // minute and as not connecting after that.
                if (current.backup?.state !in connecting) backupConnectingSince = now
                // Example: first seen connecting at t=0, then polled at t=61,000 ms; the gap is at
                // least 60,000, so it shows as not connecting.
                val stuck = now - backupConnectingSince >= 60_000
                applyState {
                    copy(
                        backup = backupConnection.copy(
                            state = if (stuck) BackupConnection.State.NOT_CONNECTING else BackupConnection.State.CONNECTING
                        )
                    )
                }
            } else {
                applyState { copy(backup = backupConnection) }
            }

            // Band restoring is skipped while finishing.
            if (current.isFinishing) return
            // Unless bands are owed, a band-tuning router gets them restored only when the repeater
            // is idle or joined to a network other than the one its bands were set for. Three
            // unconfirmed restores stop it.
            if (!bandsOwed && current.tunesBands) {
                val tuneSSID = store.settingsBefore("bandsFor", current.settings.id).str
                val shouldRestore = tuneSSID != null
                    && ((status.ssid != null && status.ssid != tuneSSID)
                    || status.state == RepeaterStatus.State.Idle)
                if (!shouldRestore) return
            }
            // Applies whether or not bands are owed.
            if (unconfirmedRestores >= 3) return
            restoreBands()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!stillCurrent(settingsID, generation)) return
            // A refused sign-in is remembered so later refreshes don't sign in again, unless the
            // device is simply off the router's WiFi.
            val mapped = e.asRouterSyncError()
            if (mapped.refusesSignIn) {
                // Off the router's WiFi, a refused sign-in shows as out of reach and is not
                // remembered.
                if (isOffRouterWiFi()) { showOutOfReach(); return }
                applyState { copy(routerSignInError = mapped) }
            }
            applyState { copy(router = RouterState.Error(mapped.message)) }
        }
    }

    private fun showOutOfReach() {
        val issue: VPNIssue = if (client().supportsVPN) VPNIssue.OutOfReach else VPNIssue.Unsupported
        val before = _state.value.phase
        _state.update {
            it.copy(
                router = RouterState.Unreachable,
                vpn = null,
                vpnIssue = issue,
            )
        }
        // A phase change restarts the result timer and remembers the network it was shown on.
        val after = _state.value
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
    }

    private fun isOffRouterWiFi(): Boolean {
        val state = current
        // Unknown current network or a blank router SSID counts as not being off the router's
        // Wi-Fi.
        return state.currentNetwork != null
            && state.settings.trimmedSSID.length > 0
            && !state.isOnRouterWiFi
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
        val candidate = state.takeIf { it.isOnRouterWiFi }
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
                addressNote = L(
                    "Il router ora risponde su $candidate (prima $old): indirizzo aggiornato.",
                    "The router now answers at $candidate (it was $old): address updated.",
                ),
            )
        }
        val after = _state.value
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
    }

    /** Turns the VPN tunnel on or off; returns the error, or `null` on success. */
    suspend fun setVPN(on: Boolean): RouterSyncError? {
        // The phase is read only after the switch, so only the change from recording vpnError
        // restarts the result timer.
        val error = switchVPN(on)
        val before = _state.value.phase
        _state.update { it.copy(vpnError = error) }
        val after = _state.value
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
        return error
    }

    private suspend fun switchVPN(on: Boolean): RouterSyncError? {
        if (!current.settings.isConfigured) return RouterSyncError.RouterNotConfigured
        // A call made while a switch is already under way is ignored and reports no error.
        if (current.isSwitchingVPN) return null
        if (signInUnsafeHere) return RouterSyncError.VpnOutOfReach
        applyState { copy(isSwitchingVPN = true) }
        try {
            val device = client()
            // The VPN is only switched when the router answers a short reachability probe.
            if (!device.isReachable(2.0)) {
                return RouterSyncError.VpnOutOfReach
            }
            var status = device.setVPN(on)
            noteSignIn(null)
            applyState { copy(vpn = status, vpnError = null) }
            // Only a start is followed up: the status is re-read, at most 12 times, while it is
            // still connecting.
            var polls = 0
            // With 1.0 per pause and 12 polls, a start waits roughly 12 seconds at most, then
            // returns with the last status read.
            while (on && status.state == VPNStatus.State.CONNECTING && polls < 12) {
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
                    applyState { copy(vpn = next) }
                }
            }
            return null
        } catch (c: CancellationException) {
            // Cancellation is rethrown rather than mapped to an error, so it still ends the
            // coroutine.
            throw c
        } catch (e: Exception) {
            val failure = e.asRouterSyncError()
            noteSignIn(failure)
            return failure
        } finally {
            // This runs on every exit, including the out-of-reach return and cancellation, so the
            // flag never stays set.
            applyState { copy(isSwitchingVPN = false) }
        }
    }

    private suspend fun readVPN(client: RouterDriver, routerID: String) {
        if (!client.supportsVPN) {
            if (current.settings.id == routerID) {
                applyState {
                    copy(vpn = null, vpnIssue = VPNIssue.Unsupported)
                }
            }
            return
        }
        try {
            val status = client.vpnStatus()
            // The router may have changed while vpnStatus() was suspended, so a result for another
            // router is dropped.
            if (current.settings.id != routerID) return
            // A null status means the router has no VPN configured.
            applyState { copy(vpn = status, vpnIssue = if (status == null) VPNIssue.NotConfigured else null) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current.settings.id != routerID) return
            val err = e.asRouterSyncError()
            applyState {
                copy(vpn = null, vpnIssue = VPNIssue.Unreadable(err.technicalDetail ?: err.message))
            }
        }
    }
    private fun remember(status: RepeaterStatus) {
        val snap = RouterSnapshot.of(status, clock())
        applyState { copy(lastRouter = snap) }
        val previous = store.lastRouter
        // Persist only if the network name or online state changed, or at least 21,600,000 ms (6
        // hours) have passed since the stored snapshot. The in-memory state is updated every time.
        val meaningful = previous == null ||
            previous.ssid != snap.ssid ||
            previous.online != snap.online ||
            (snap.date - previous.date) >= (6 * 60 * 60 * 1000L)
        if (meaningful) store.lastRouter = snap
    }
    private fun noteUsed(ssid: String) {
        val recents = current.recentSSIDs
        if (recents.firstOrNull() == ssid) return
        // Moves ssid to the front without duplicates and keeps at most 50 names.
        val updated = (listOf(ssid) + recents.filterNot { it == ssid })
            .take(50)
        store.recentSSIDs = updated
        applyState { copy(recentSSIDs = updated) }
    }

    /**
     * Signs in to the router described by [draft] and reads its status, without saving [draft].
     * The status and sign-in error are only published where they concern the saved router.
     */
    suspend fun testRouter(draft: RouterSettings): Result<String> {
        if (!draft.isConfigured) {
            return Result.failure(RouterSyncError.RouterNotConfigured)
        }
        val client = makeClient(draft)
        val state = current
        val draftSSID = draft.trimmedSSID
        // The saved router's other SSIDs count only when the draft is that router.
        val ownSSIDs = listOf(draftSSID) +
            if (draft.id == state.settings.id) state.otherRouterSSIDs else emptyList()
        // The device is on a network that isn't this router's, so the router may not be the one answering.
        val onOtherNetwork = state.currentNetwork?.let {
            // An empty SSID never counts as another network.
            draftSSID.isNotEmpty() && it.ssid !in ownSSIDs && !platform.holdsRouterWiFi
        } ?: false
        // Returns before login(), so a password sent in clear never reaches a network that may not
        // be this router's.
        if (onOtherNetwork && draft.kind.sendsPasswordInClear) {
            return Result.failure(RouterSyncError.RouterUnreachable(client.displayHost))
        }
        val sameSignIn = !signsInDifferently(draft, state.settings)
        return try {
            client.login()
            val status = client.repeaterStatus()
            if (sameSignIn) {
                val before = _state.value.phase
                _state.update { it.copy(routerSignInError = null) }
                val after = _state.value
                // The result time and network are set when the phase becomes finished and cleared
                // when it leaves finished.
                if (after.phase != before) {
                    resultShownAt = if (after.phase.isFinished) clock() else null
                    resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
                }
            }
            // Read again after login and status, since the saved settings may have changed while
            // they ran.
            val saved = current.settings
            // Status is published only for the saved router's id, host and kind.
            if (draft.id == saved.id && draft.host == saved.host && draft.kind == saved.kind) {
                val before = _state.value.phase
                _state.update { it.copy(router = RouterState.Status(status)) }
                val after = _state.value
                if (after.phase != before) {
                    resultShownAt = if (after.phase.isFinished) clock() else null
                    resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
                }
                remember(status)
            }
            Result.success(L("Accesso riuscito. ${status.summary}.", "Signed in. ${status.summary}."))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val failure = e.asRouterSyncError()
            if (failure.refusesSignIn) {
                // A refusal from a device that may not be this router is reported as unreachable,
                // not as a bad sign-in.
                if (onOtherNetwork) {
                    return Result.failure(RouterSyncError.RouterUnreachable(client.displayHost))
                }
                if (sameSignIn) {
                    val before = _state.value.phase
                    _state.update { it.copy(routerSignInError = failure) }
                    val after = _state.value
                    if (after.phase != before) {
                        resultShownAt = if (after.phase.isFinished) clock() else null
                        resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
                    }
                }
            }
            Result.failure(failure)
        }
    }

    /** The driver for the saved settings, made once and then reused. */
    internal fun client(): RouterDriver =
        cachedClient ?: makeClient(current.settings).also { cachedClient = it }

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
                // An earlier run's task ends before this one goes on.
                previous?.join()
                runHandOff(
                    run = run,
                    password = password,
                    prompt = prompt,
                    target = target,
                    clonedMAC = clonedMAC,
                )
            }
            handoffTask = task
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
            _state.update { it.copy(phase = Phase.Idle) }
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
        _state.update { it.copy(phase = Phase.Idle) }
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

    /**
     * Shows the success held for [run], unless the person cancelled or another
     * run has started since.
     */
    internal fun showHeldSuccess(run: Int) {
        val held = heldSuccess ?: return
        if (held.first != run) return
        // Cleared before the cancel check, so a held success is shown at most once and is dropped
        // if the person cancelled.
        heldSuccess = null
        if (cancelledByUser) {
            return
        }
        val before = _state.value.phase
        _state.update { st ->
            if (this.runID == run) {
                st.copy(
                    phase = Phase.Succeeded(held.second),
                    isWorking = false,
                )
            } else {
                st
            }
        }
        val after = _state.value
        // The timestamps are only touched when the phase really changed.
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
    }

    /** Password to try: what the person typed, or what the app last saved. */
    private fun triedPassword(ssid: String): String? =
        typedPasswords[ssid] ?: store.rememberedPassword(ssid)

    /**
     * Which password the OS should try. When the remembered password for this
     * network already failed, use the password the system knows for it instead,
     * if that one is non-empty and different.
     */
    private suspend fun preferSystemPassword(target: HandoffTarget): HandoffTarget {
        // A password the person typed is never replaced.
        if (target.passwordSource == HandoffTarget.PasswordSource.PERSON) return target
        val failed = failedRemembered[target.ssid] ?: return target
        if (target.password != failed) return target
        val known = try {
            platform.knownPassword(target.ssid)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // An empty or already failed system password would not help.
        return if (known.isNullOrEmpty() || known == failed) {
            target
        } else {
            target.copy(password = known, passwordSource = HandoffTarget.PasswordSource.DEVICE)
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
        var explicitTarget = target
        val current = this.current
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
        val routerID = this.current.settings.id

        val handoff = Handoff(
            settings = this.current.settings,
            platform = platform,
            timing = timing,
            makeClient = makeClient,
            sleep = sleep,
            otherRouterSSIDs = this.current.otherRouterSSIDs,
        )

        // The password the person typed; an empty one counts as none.
        var typedPassword: String? = password?.ifEmpty { null }
        val asking: suspend (String) -> String? = { ssid ->
            prompt(ssid)?.also { typedPassword = it }
        }
        val progress: (HandoffStep) -> Unit = { step -> showStep(run, step) }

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
        applyState {
            copy(
                phase = Phase.Working(if (explicitTarget == null) HandoffStep.ReadingNetwork else HandoffStep.ReachingRouter),
                isWorking = true,
                pendingTarget = warmTarget ?: pendingTarget,
                runsChosenTarget = explicitTarget != null,
                isFinishing = false,
            )
        }

        var attempted: HandoffTarget? = null
        try {
            val useClone =
                this.current.cloneDeviceMAC && client().supportsMACClone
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
                        remembered = passwordFor,
                        prompt = asking,
                        cloneMAC = useClone,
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
                    var fallback = this.current.pendingTarget ?: throw already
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
            applyState { copy(pendingTarget = sending, lastAttempt = Attempt(sending.ssid, clock())) }
            val result = handoff.send(sending, progress)

            // Remember the password that worked; a later unknown arrival auto-reconnects.
            store.remember(result.usedPassword, result.ssid)
            typedPasswords.remove(result.ssid)
            failedRemembered.remove(result.ssid)

            lastHandoff = Pair(routerID, clock())
            resultNetwork = result.ssid
            if (isCurrentRouter(routerID)) {
                applyState { copy(router = RouterState.Status(result.status)) }
                remember(result.status)
                noteUsed(result.ssid)
                if (!this.current.knownSSIDs.contains(result.ssid)) {
                    val ssids = listOf(result.ssid) + this.current.knownSSIDs
                    store.knownSSIDs = ssids
                    applyState { copy(knownSSIDs = ssids) }
                }
            }
            // The success is held until finishing completes. If finishing outlasts
            // timing.firstCheckLimit, the timer shows it early.
            heldSuccess = Pair(run, result)
            applyState { copy(isFinishing = true) }
            // coroutineScope waits for its children, so the timer is cancelled as soon as
            // finishing returns. Without that, every hand-off would wait out the whole
            // firstCheckLimit.
            coroutineScope {
                // Shows the held success if finishing takes too long.
                val limit = launch {
                    sleep(timing.firstCheckLimit)
                    showHeldSuccess(run)
                }
                finishHandOff(run, routerID, result)
                limit.cancel()
            }
            showHeldSuccess(run)

            return true
        } catch (error: Throwable) {
            // A held success from a newer run is left in place.
            if (heldSuccess?.first == run) heldSuccess = null
            resultNetwork = attempted?.ssid ?: this.current.pendingTarget?.ssid
            // A stop by the person is not a failure. It returns to Idle, drops the pending target
            // and rethrows as a cancellation.
            if (cancelledByUser) {
                attempted?.let { typedPasswords.remove(it.ssid) }
                applyState {
                    copy(
                        phase = Phase.Idle,
                        router = withoutChecking(this.router),
                        pendingTarget = null,
                        runsChosenTarget = false,
                    )
                }
                throw (error as? CancellationException) ?: CancellationException("Stopped by the person")
            }
            // Once the coroutine is no longer active, any error is reported as Cancelled instead
            // of being mapped.
            val failure: RouterSyncError = if (currentCoroutineContext().isActive) {
                error.asRouterSyncError()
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
            applyState { copy(phase = Phase.Failed(failure), router = withoutChecking(this.router)) }
            // The failure is published before the cancellation is rethrown. Refreshing and the
            // sign-in note only happen for real failures.
            if (error is CancellationException) throw error
            refreshNetwork()
            if (isCurrentRouter(routerID) && failure.refusesSignIn) noteSignIn(failure)
            return false
        } finally {
            // Runs on success, failure and cancellation, but leaves the flags alone once a newer
            // run owns runID.
            applyState { if (runID == run) copy(isWorking = false, isFinishing = false) else this }
        }
    }

    suspend fun useKnownNetwork(ssid: String): Boolean {
        val network = current.knownNetworks.firstOrNull { it.ssid == ssid }
        // Locked networks are refused without starting a handoff.
        if (network?.isLocked == true) return false
        return handOff(
            target = HandoffTarget(
                ssid,
                store.rememberedPassword(ssid),
                CurrentNetwork.Security.SECURED,
                passwordSource = HandoffTarget.PasswordSource.ROUTER,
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
        store.knownSSIDs = names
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
        _state.update { it.copy(phase = Phase.Idle, networkIssue = null) }
        val next = _state.value
        if (next.phase != previousPhase) {
            resultShownAt = if (next.phase.isFinished) clock() else null
            resultDeviceNetwork = if (next.phase.isFinished) next.currentNetwork?.ssid else null
        }
    }

    fun setAutoMode(mode: AutoMode): Boolean {
        // Any mode other than OFF needs Pro.
        if (mode != AutoMode.OFF && !current.isPro) return false
        store.autoMode = mode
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
        store.ignoredSSIDs = names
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
        store.ignoredSSIDs = names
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

    private fun stillCurrent(routerID: String, run: Int): Boolean =
        current.settings.id == routerID && runID == run

    private fun isCurrentRouter(routerID: String): Boolean =
        current.settings.id == routerID

    /**
     * Moves the phase only while working, in the same run and not cancelled by the user. Otherwise
     * the state is left as it was.
     */
    private fun showStep(run: Int, step: HandoffStep) {
        val before = _state.value.phase
        _state.update { s ->
            if (s.isWorking && runID == run && !cancelledByUser) {
                s.copy(phase = Phase.Working(step))
            } else {
                s
            }
        }

        val after = _state.value

        // The result time and device network are stamped only when the phase really changed. They
        // are set on a finished phase and cleared on any other.
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
    }

    /**
     * A Checking state is reported as Unknown, so a check cut short by the hand-off does not stay
     * shown as in progress.
     */
    private fun withoutChecking(state: RouterState): RouterState =
        if (state == RouterState.Checking) RouterState.Unknown else state

    /**
     * True when BandPlan.without24 yields null for this SSID.
     */
    private fun is24Off(routerSSID: String, json: JsonElement): Boolean =
        BandPlan.without24(json, routerSSID) == null

    /** Password to try for [ssid]: the one just typed, then one typed earlier, then the remembered one unless it already failed. */
    private fun passwordToTry(
        passwordTyped: String?,
        failedAttempts: Map<String, Int>,
        ssid: String,
    ): String? =
        passwordTyped
            ?: typedPasswords[ssid]
            ?: if (failedAttempts[ssid] == null) store.rememberedPassword(ssid) else null

    /**
     * Each awaited step below can outlast a newer run or a switch to another router, so the run
     * and router are checked again after every one. Any later steps are then dropped and leave the
     * newer state alone.
     */
    private suspend fun finishHandOff(run: Int, routerID: String, result: HandoffResult) {
        refreshNetwork()
        if (!stillCurrent(routerID, run)) return

        tuneBands(result.upstreamBand, result.ssid)
        if (!stillCurrent(routerID, run)) return

        // While a VPN switch is under way its own flow owns the VPN state, so it is not read here.
        if (!current.isSwitchingVPN) {
            readVPN(client(), current.settings.id)
        }
        if (!stillCurrent(routerID, run)) return

        refreshNetwork()
        if (!stillCurrent(routerID, run)) return

        // Set only once every check has passed, right before the internet check it comes with.
        justHandedOff = true
        checkInternet()
    }
}
