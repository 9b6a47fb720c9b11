package com.evdevik.routersync.core

import java.util.HashMap
import kotlin.collections.IndexedValue
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the screen state as a StateFlow, so readers always see the latest State value.
 */
class RouterSyncModel(
    private val state: StateFlow<State>
) {

    /**
     * Two attempts are equal when both ssid and date match; hashCode below uses the same two
     * fields and must stay in step with equals.
     */
    class Attempt(val ssid: String, val date: Long) {

        override fun toString(): String {
            return "Attempt(ssid=$ssid, date=$date)"
        }

        override fun hashCode(): Int {
            var result = ssid.hashCode()
            // Long.hashCode folds the high and low 32 bits together, so dates that differ only in
            // high bits still hash differently. The multiply by 31 may wrap around, which is
            // harmless for a hash.
            result = 31 * result + date.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Attempt) return false
            if (ssid != other.ssid) return false
            if (date != other.date) return false
            return true
        }
    }

    /**
     * Because equals, hashCode and toString are written out by hand, the data-class versions are
     * replaced; a new field must be added to all three. StateFlow drops a value equal to the
     * current one, so an update that changes only a field left out of equals would never be
     * emitted.
     */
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
        val cloneDeviceMAC: Boolean = true,
        val autoMode: AutoMode = AutoMode.HOME_LAN,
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
    ) {

        override fun toString(): String {
            return "State(phase=$phase, isWorking=$isWorking, currentNetwork=$currentNetwork, networkIssue=$networkIssue, router=$router, pendingTarget=$pendingTarget, runsChosenTarget=$runsChosenTarget, ignoredSSIDs=$ignoredSSIDs, lastAttempt=$lastAttempt, knownSSIDs=$knownSSIDs, recentSSIDs=$recentSSIDs, lastRouter=$lastRouter, vpn=$vpn, vpnIssue=$vpnIssue, isSwitchingVPN=$isSwitchingVPN, vpnError=$vpnError, backup=$backup, routers=$routers, settings=$settings, cloneDeviceMAC=$cloneDeviceMAC, autoMode=$autoMode, isPro=$isPro, license=$license, internet=$internet, hotelLoginLength=$hotelLoginLength, dnsRelaxedForLogin=$dnsRelaxedForLogin, tunesBands=$tunesBands, bandNote=$bandNote, addressNote=$addressNote, otherRouterSSIDs=$otherRouterSSIDs, routerSignInError=$routerSignInError, isFinishing=$isFinishing, revokedLicense=$revokedLicense)"
        }

        override fun hashCode(): Int {
            var result = phase.hashCode()
            result = 31 * result + isWorking.hashCode()
            // A null field hashes to 0, matching equals, where two nulls are equal.
            result = 31 * result + (currentNetwork?.hashCode() ?: 0)
            result = 31 * result + (networkIssue?.hashCode() ?: 0)
            result = 31 * result + router.hashCode()
            result = 31 * result + (pendingTarget?.hashCode() ?: 0)
            result = 31 * result + runsChosenTarget.hashCode()
            // List hashCode and equals depend on order, so the same SSIDs in a different order
            // make a different State.
            result = 31 * result + ignoredSSIDs.hashCode()
            result = 31 * result + (lastAttempt?.hashCode() ?: 0)
            result = 31 * result + knownSSIDs.hashCode()
            result = 31 * result + recentSSIDs.hashCode()
            result = 31 * result + (lastRouter?.hashCode() ?: 0)
            result = 31 * result + (vpn?.hashCode() ?: 0)
            result = 31 * result + (vpnIssue?.hashCode() ?: 0)
            result = 31 * result + isSwitchingVPN.hashCode()
            result = 31 * result + (vpnError?.hashCode() ?: 0)
            result = 31 * result + (backup?.hashCode() ?: 0)
            result = 31 * result + routers.hashCode()
            result = 31 * result + settings.hashCode()
            result = 31 * result + cloneDeviceMAC.hashCode()
            result = 31 * result + autoMode.hashCode()
            result = 31 * result + isPro.hashCode()
            result = 31 * result + (license?.hashCode() ?: 0)
            result = 31 * result + (internet?.hashCode() ?: 0)
            result = 31 * result + (hotelLoginLength?.hashCode() ?: 0)
            result = 31 * result + dnsRelaxedForLogin.hashCode()
            result = 31 * result + tunesBands.hashCode()
            result = 31 * result + (bandNote?.hashCode() ?: 0)
            result = 31 * result + (addressNote?.hashCode() ?: 0)
            result = 31 * result + otherRouterSSIDs.hashCode()
            result = 31 * result + (routerSignInError?.hashCode() ?: 0)
            result = 31 * result + isFinishing.hashCode()
            result = 31 * result + (revokedLicense?.hashCode() ?: 0)
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is State) return false
            if (phase != other.phase) return false
            if (isWorking != other.isWorking) return false
            if (currentNetwork != other.currentNetwork) return false
            if (networkIssue != other.networkIssue) return false
            if (router != other.router) return false
            if (pendingTarget != other.pendingTarget) return false
            if (runsChosenTarget != other.runsChosenTarget) return false
            if (ignoredSSIDs != other.ignoredSSIDs) return false
            if (lastAttempt != other.lastAttempt) return false
            if (knownSSIDs != other.knownSSIDs) return false
            if (recentSSIDs != other.recentSSIDs) return false
            if (lastRouter != other.lastRouter) return false
            if (vpn != other.vpn) return false
            if (vpnIssue != other.vpnIssue) return false
            if (isSwitchingVPN != other.isSwitchingVPN) return false
            if (vpnError != other.vpnError) return false
            if (backup != other.backup) return false
            if (routers != other.routers) return false
            if (settings != other.settings) return false
            if (cloneDeviceMAC != other.cloneDeviceMAC) return false
            if (autoMode != other.autoMode) return false
            if (isPro != other.isPro) return false
            if (license != other.license) return false
            if (internet != other.internet) return false
            if (hotelLoginLength != other.hotelLoginLength) return false
            if (dnsRelaxedForLogin != other.dnsRelaxedForLogin) return false
            if (tunesBands != other.tunesBands) return false
            if (bandNote != other.bandNote) return false
            if (addressNote != other.addressNote) return false
            if (otherRouterSSIDs != other.otherRouterSSIDs) return false
            if (routerSignInError != other.routerSignInError) return false
            if (isFinishing != other.isFinishing) return false
            if (revokedLicense != other.revokedLicense) return false
            return true
        }

        // Orders known networks: the active one first, then by rank (unranked last),
        // then by original position.
        private fun compareKnownNetworks(
            active: String?,
            rank: HashMap<String, Int>,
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
}
