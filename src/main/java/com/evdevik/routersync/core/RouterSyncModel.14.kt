package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// This file is an excerpt of RouterSyncModel. It holds the VPN status reading and the
// code that records the last router, the recent network names and the resulting state.
// Members used here but declared elsewhere in the class:
//   val current: State
//   sealed interface Phase
//   class State
//   val currentNetwork: CurrentNetwork?
//   val phase: Phase
//   val recentSSIDs: List<String>
//   val lastRouter: RouterSnapshot?
//   val settings: RouterSettings
public class RouterSyncModel(
    private val store: SettingsStore,
    private val clock: () -> Long,
) {
    public companion object

    private val _state = MutableStateFlow(State(
        settings = store.settings,
        isConfigured = store.isConfigured,
        lastRouter = store.lastRouter,
        recentSSIDs = store.recentSSIDs,
    ))
    public val state: StateFlow<State> = _state.asStateFlow()

    private var resultShownAt: Long? = null
    private var resultDeviceNetwork: String? = null

    private suspend fun readVPN(client: RouterDriver, routerID: String) {
        if (!client.supportsVPN) {
            if (current.settings.id == routerID) {
                afterUpdate {
                    it.copy(vpn = null, vpnIssue = VPNIssue.Unsupported)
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
            afterUpdate { it.copy(vpn = status, vpnIssue = if (status == null) VPNIssue.NotConfigured else null) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current.settings.id != routerID) return
            val err = e.asRouterSyncError()
            afterUpdate { state ->
                state.copy(vpn = null, vpnIssue = VPNIssue.Unreadable(err.technicalDetail ?: err.message))
            }
        }
    }
    private fun remember(status: RepeaterStatus) {
        val snap = RouterSnapshot.of(status, clock.invoke())
        afterUpdate { it.copy(lastRouter = snap) }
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
        afterUpdate { it.copy(recentSSIDs = updated) }
    }
    private fun afterUpdate(mutate: (State) -> State) {
        val before = _state.value.phase
        _state.update(mutate)
        val after = _state.value
        // The result time and network are set or cleared only when the phase changes.
        if (after.phase != before) {
            resultShownAt = if (after.phase.isFinished) clock.invoke() else null
            resultDeviceNetwork = if (after.phase.isFinished) after.currentNetwork?.ssid else null
        }
    }
}
