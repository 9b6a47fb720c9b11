package com.evdevik.routersync.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement

// This file shows one part of the RouterSyncModel class. It covers finishing a hand-off to the
// chosen router, helper checks for the current run, state updates, and the nested types for
// phases, router states and the state snapshot. Members declared in other parts that this code uses:
//   val current: State
//   suspend fun checkInternet(l: Long = 0L)
//   internal suspend fun tuneBands(band: WiFiBand, ssid: String)
//   suspend fun refreshNetwork()
//   internal suspend fun readVPN(client: RouterDriver, routerID: String)
//   fun client(): RouterDriver
class RouterSyncModel(
    private val driverFor: (RouterSettings) -> RouterDriver,
    private val backendFor: (RouterSettings) -> LinkupBackend,
    private val network: NetworkReader,
    private val location: LocationAccess,
    private val connector: WiFiConnector,
    private val store: SettingsStore,
    initialSettings: RouterSettings,
    private val backgroundScope: CoroutineScope,
    val clock: () -> Long,
) {
    data class Attempt(val ssid: String, val date: Long)

    /** Snapshot of the model's state. */
    data class State(
        val phase: Phase = Phase.Idle,
        val isWorking: Boolean = false,

        val currentNetwork: CurrentNetwork? = null,
        val networkIssue: RouterSyncError? = null,

        val router: RouterState = RouterState.Unknown,
        val pendingTarget: HandoffTarget? = null,
        val runsChosenTarget: Boolean = false,

        val ignoredSSIDs: List<String> = emptyList(),
        val lastAttempt: Attempt? = null,
        val knownSSIDs: List<String> = emptyList(),
        val recentSSIDs: List<String> = emptyList(),
        val lastRouter: RouterSnapshot? = null,

        val vpn: VPNStatus? = null,
        val vpnIssue: VPNIssue? = null,
        val isSwitchingVPN: Boolean = false,
        val vpnError: RouterSyncError? = null,

        val backup: BackupConnection? = null,

        val routers: List<RouterSettings> = emptyList(),
        /** The active router's settings. */
        val settings: RouterSettings,
        val cloneDeviceMAC: Boolean = false,

        val autoMode: AutoMode? = null,

        val isPro: Boolean = false,
        val license: ProLicense? = null,

        val internet: InternetCheck? = null,
        val hotelLoginLength: Long? = null,
        val dnsRelaxedForLogin: Boolean = false,
        val tunesBands: Boolean = false,
        val bandNote: String? = null,
        val addressNote: String? = null,
        val otherRouterSSIDs: List<String> = emptyList(),
        val routerSignInError: RouterSyncError? = null,

        val isFinishing: Boolean = false,
        val revokedLicense: ProLicense? = null,
    ) {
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

    companion object

    val _state = MutableStateFlow(makeInitialState(initialSettings))
    @Volatile
    private var justHandedOff = false
    private var cancelledByUser = false
    private var pendingVPN: Boolean? = null
    /**
     * Bumped per run; code that captured an older value stops once it no longer matches.
     */
    private var runID = 0
    private var vpnRunID = 0

    private var resultShownAt: Long? = null
    private var resultDeviceNetwork: String? = null

    // In-memory per-SSID DNS-fallback disables.
    private val dnsDisabledSSIDs = mutableSetOf<String>()

    /**
     * Passwords typed during this model's life, keyed by SSID, tried before the stored one.
     */
    private val typedPasswords = HashMap<String, String>()

    private var initialSyncFinished = false

    private fun refreshRouterStillCurrent(id: String, run: Int): Boolean =
        current.settings.id == id && runID == run

    private fun runHandOffSameRouter(routerID: String): Boolean =
        current.settings.id == routerID

    private fun finishHandOffGoesOn(run: Int, routerID: String): Boolean =
        runID == run && current.settings.id == routerID

    /**
     * Moves the phase only while working, in the same run and not cancelled by the user. Otherwise
     * the state is left as it was.
     */
    private fun runHandOffStep(run: Int, step: HandoffStep) {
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
    private fun runHandOffRouterState(state: RouterState): RouterState =
        if (state == RouterState.Checking) RouterState.Unknown else state

    /**
     * True when BandPlan.without24 yields null for this SSID.
     */
    private fun tuneBandsFilter(routerSSID: String, json: JsonElement): Boolean =
        BandPlan.without24(json, routerSSID) == null

    /** Password to try for [ssid]: the one just typed, then one typed earlier, then the remembered one unless it already failed. */
    private fun runHandOffPassword(
        passwordTyped: Ref.ObjectRef<String?>,
        failedBioAttempts: HashMap<String, Int>,
        ssid: String,
    ): String? =
        passwordTyped.element
            ?: typedPasswords[ssid]
            ?: if (failedBioAttempts[ssid] == null) store.rememberedPassword(ssid) else null

    /**
     * Each awaited step below can outlast a newer run or a switch to another router, so the run
     * and router are checked again after every one. Any later steps are then dropped and leave the
     * newer state alone.
     */
    private suspend fun finishHandOff(run: Int, routerID: String, result: HandoffResult) {
        refreshNetwork()
        if (!finishHandOffGoesOn(run, routerID)) return

        tuneBands(result.upstreamBand, result.ssid)
        if (!finishHandOffGoesOn(run, routerID)) return

        // While a VPN switch is under way its own flow owns the VPN state, so it is not read here.
        if (!current.isSwitchingVPN) {
            readVPN(client(), current.settings.id)
        }
        if (!finishHandOffGoesOn(run, routerID)) return

        refreshNetwork()
        if (!finishHandOffGoesOn(run, routerID)) return

        // Set only once every check has passed, right before the internet check it comes with.
        justHandedOff = true
        checkInternet()
    }
}
