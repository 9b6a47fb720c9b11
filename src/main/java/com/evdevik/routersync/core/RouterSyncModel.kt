package com.evdevik.routersync.core

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** True when the sign-in details (id, kind, host, username or admin password) differ. */
private fun signsInDifferently(signs: RouterSettings, other: RouterSettings): Boolean =
    signs.id != other.id ||
        signs.kind != other.kind ||
        signs.host != other.host ||
        signs.username != other.username ||
        signs.adminPassword != other.adminPassword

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
    companion object

    private val _state = MutableStateFlow(run {
        // The stored licence key is verified once, when the model is created.
        val license = store.getLicense()?.let { verifyLicense?.invoke(it) }
        val settings = store.loadSettings()
        State(
            cloneDeviceMAC = store.getCloneDeviceMAC(),
            autoMode = store.getAutoMode(),
            // With a verifier, only a verified key counts as pro.
            isPro = verifyLicense?.let { license != null } ?: store.isPro(),
            license = license,
            ignoredSSIDs = store.getIgnoredSSIDs(),
            knownSSIDs = store.getKnownSSIDs(),
            recentSSIDs = store.getRecentSSIDs(),
            lastRouter = store.getLastRouter(),
            tunesBands = store.getTunesBands(),
            canUndoDNS = store.settingsBefore("dns", store.loadSettings().id) != null,
            routers = store.getRouters(),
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

    @Volatile
    private var justHandedOff = false

    /** Whether a band restore is still owed to the router. */
    private var bandsOwed = false

    private var unconfirmedRestores = 0

    private var backupConnectingSince = 0L

    private var handoffTask: Job? = null

    private var cancelledByUser = false

    private var heldSuccess: Pair<Int, HandoffResult>? = null

    private val typedPasswords = HashMap<String, String>()

    private val failedRemembered = HashMap<String, String>()

    private var lastHandoff: Pair<String, Long>? = null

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
            _state.update { it.copy(loginError = null) }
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
            store.activeRouterID = new.id
            // A band restore owed to the old router must not be sent to the new one.
            forgetOwedBands()
            val before = _state.value.phase
            _state.update {
                it.withoutRouterState(new).copy(
                    phase = if (it.isWorking) it.phase else Phase.Idle,
                    routerState = if (new.isConfigured) RouterState.Unknown else RouterState.NotConfigured,
                    routerDetail = null,
                    knownSSIDs = store.getKnownSSIDs(),
                    recentSSIDs = store.getRecentSSIDs(),
                    lastRouter = store.getLastRouter(),
                    routers = store.getRouters(),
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
                    routers = store.getRouters(),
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
        store.setKnownSSIDs(emptyList())
        store.setRecentSSIDs(emptyList())
        store.setLastRouter(null)
        // The saved pre-change settings for this router are dropped, including pending ones. Undo
        // would otherwise restore values taken from a different kind or host.
        store.forgetSettingsBefore(new.id, clearPending = true)
        store.setOtherRouterSSIDs(emptyList(), new.id)
        forgetOwedBands()
        val before = _state.value.phase
        _state.update {
            it.withoutRouterState(new).copy(
                knownSSIDs = emptyList(),
                recentSSIDs = emptyList(),
                lastRouter = null,
                routers = store.getRouters(),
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
            bandRestore = null,
            vpnIssue = VPNIssue.OutOfReach,
            outOfReachAt = null,
            tunnelAddress = null,
            licenseNotice = null,
            canUndoDNS = hasDNSBackup,
            bandsNotice = null,
            dnsNotice = null,
            otherRouterSSIDs = otherSSIDs,
        )
    }

    fun setCloneDeviceMAC(value: Boolean) {
        store.setCloneDeviceMAC(value)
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
        store.setTunesBands(on)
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

}
