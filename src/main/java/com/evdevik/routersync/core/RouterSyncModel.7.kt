package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlin.math.roundToLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement

class RouterSyncModel(
    store: SettingsStore? = null,
    sleep: (suspend (Double) -> Unit)? = null,
    clock: (() -> Long)? = null,
) {
    private val store: SettingsStore = store ?: PrefsSettingsStore()
    private val sleep: suspend (Double) -> Unit =
        sleep ?: { seconds -> kotlinx.coroutines.delay((seconds * 1000).roundToLong()) }
    /** Wall-clock "now"; defaults to the system clock. */
    val clock: () -> Long = clock ?: { System.currentTimeMillis() }

    private val _state = MutableStateFlow(State())
    /** The connection's state. Collect it for live, read-only snapshots. */
    val state: StateFlow<State> = _state

    /** When the finished result was first shown; `null` while none is. */
    var resultShownAt: Long? = null

    /** The device's SSID when [resultShownAt] was set. */
    var resultDeviceNetwork: String? = null

    /** The router's radios are switched off and not yet confirmed back on. */
    private var bandsOwed: Boolean = false

    /** Restore attempts in a row that reached the router yet could not confirm the bands back on. */
    private var unconfirmedRestores: Int = 0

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
                read = { client.wifi() },
                write = { tuned -> client.setWifi(tuned) },
            )
            // Both restores run even when the wifi one fails, because their results are combined
            // only afterwards.
            val mloOk = restore(
                what = "mlo",
                id = id,
                read = { client.mlo() },
                write = { tuned -> client.setMlo(tuned) },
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
                statusLine = if (restored) {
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

}
