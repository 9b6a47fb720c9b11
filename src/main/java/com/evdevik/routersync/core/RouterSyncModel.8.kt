package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement

class RouterSyncModel(
    private val store: SettingsStore,
    private val sleep: suspend (seconds: Double) -> Unit,
    private val clock: () -> Long,
) {
    private val _state: MutableStateFlow<State>
    val state: StateFlow<State>

    /** When the current phase last changed to a finished one; null while it isn't finished. */
    var resultShownAt: Long? = null
        private set

    /** The device network shown beside the result. Captured when the
     * result lands, same as [resultShownAt]. */
    var resultDeviceNetwork: String? = null
        private set

    /** Set by a handoff that reported success; cleared once an internet check comes back other than offline. */
    @Volatile
    var justHandedOff = false

    /** A success held back until the internet check is no longer offline, with its run number. */
    private var heldSuccess: Pair<Int, HandoffResult>? = null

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
            resultShownAt = if (after.phase.isFinished()) clock() else null
            resultDeviceNetwork = if (after.phase.isFinished()) after.currentNetwork?.ssid else null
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
            resultShownAt = if (afterLength.phase.isFinished()) clock() else null
            resultDeviceNetwork = if (afterLength.phase.isFinished()) afterLength.currentNetwork?.ssid else null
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

    // ---- Hotel-network reconnect ----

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

    companion object
}
