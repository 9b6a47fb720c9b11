package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RouterSyncModel internal constructor(
    private val platform: WiFiPlatform,
    private val makeClient: (RouterSettings) -> RouterDriver,
    internal val clock: () -> Long,
) {
    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var cachedClient: RouterDriver? = null

    internal var resultShownAt: Long? = null
    internal var resultDeviceNetwork: String? = null

    companion object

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
        val sameSignIn = !draft.signsInDifferently(state.settings)
        return try {
            client.login()
            val status = client.repeaterStatus()
            if (sameSignIn) {
                val before = _state.value.phase
                _state.update { it.copy(signInError = null) }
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
                _state.update { it.copy(routerState = RouterState.Status(status)) }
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
                    _state.update { it.copy(signInError = failure) }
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
}
