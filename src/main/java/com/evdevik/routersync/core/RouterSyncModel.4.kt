package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement

class RouterSyncModel(
    private val platform: WiFiPlatform,
    private val store: SettingsStore,
    private val sleep: suspend (Double) -> Unit,
    internal val clock: () -> Long,
) {
    internal val _state: MutableStateFlow<State> = MutableStateFlow(State())
    private val state: StateFlow<State> = _state.asStateFlow()
    internal var resultShownAt: Long? = null
    internal var resultDeviceNetwork: String? = null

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
        _state.update { it.copy(dnsRelaxed = true) }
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
}
