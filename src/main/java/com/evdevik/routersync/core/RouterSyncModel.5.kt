package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RouterSyncModel internal constructor(
    private val store: SettingsStore,
    internal val clock: () -> Long,
) {
    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    internal var resultShownAt: Long? = null
    internal var resultDeviceNetwork: String? = null

    /**
     * Puts back the router's DNS settings saved before login, reads them again to check that
     * they took and then drops the saved copy. Does nothing while router sign-in is blocked
     * or unsafe here.
     */
    suspend fun restoreDNSAfterLogin() {
        val settings = current.settings
        val id = settings.id
        val priorDNS = store.settingsBefore(path = "dns", settingsId = id)
        if (priorDNS == null) {
            val before = _state.value.phase
            _state.update { it.copy(dnsRestorePending = false) }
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
            store.setSettingsBefore(path = "dns", settingsId = id, before = null)
            // Settings may have changed while the router calls were suspended. The pending flag is
            // cleared only if the same settings are still current.
            if (this.current.settings.id == id) {
                val before = _state.value.phase
                _state.update { it.copy(dnsRestorePending = false) }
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

        store.setSettingsBefore(path = "dns", settingsId = id, before = null)
        if (this.current.settings.id == id) {
            val before = _state.value.phase
            _state.update { it.copy(dnsRestorePending = false) }
            val updated = _state.value
            if (updated.phase != before) {
                resultShownAt = if (updated.phase.isFinished) clock() else null
                resultDeviceNetwork = if (updated.phase.isFinished) updated.currentNetwork?.ssid else null
            }
        }
    }
}
