package com.evdevik.routersync.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

public class RouterSyncModel internal constructor(
    private val platform: WiFiPlatform,
    private val store: SettingsStore,
    private val clock: () -> Long,
) {
    internal val _state: MutableStateFlow<State> = MutableStateFlow(State())
    private var runID: Int = 0
    internal var resultShownAt: Long? = null
    internal var resultDeviceNetwork: String? = null
    private var cancelledByUser: Boolean = false
    private var heldSuccess: Pair<Int, HandoffResult>? = null
    private val typedPasswords = HashMap<String, String>()
    private val failedRemembered = HashMap<String, String>()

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
                    failure = null,
                    resultVisible = true,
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
}
