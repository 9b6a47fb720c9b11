package com.evdevik.routersync.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.evdevik.routersync.core.CurrentNetwork
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.HandoffTarget
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.core.ScannedNetwork

/**
 * What the picker shows: the scan, the network picked off the list or typed in, and its password.
 */
internal class NearbyPicker(
    /** The password remembered for an SSID, if any; it prefills the field when a network is picked. */
    private val remembered: (ssid: String) -> String?,
) {
    /**
     * It starts as Loading, so the picker reads as busy before load() is first called.
     */
    var load: NearbyLoad by mutableStateOf(NearbyLoad.Loading)
        private set

    /** The network picked off the list, if any. */
    var chosen: ScannedNetwork? by mutableStateOf(null)
        private set

    /** Whether a network that wasn't listed is being typed in instead of picked. */
    var typing: Boolean by mutableStateOf(false)
        private set

    /** The name typed in for a network the scan didn't list. */
    var typedName by mutableStateOf("")
    var password by mutableStateOf("")

    /** Scans through [model], showing [NearbyLoad.Joining] while the router's Wi-Fi is being joined. */
    suspend fun load(model: RouterSyncModel, platform: DevicePlatform) {
        // Resetting first makes a rescan after Found or Problem show as busy again.
        load = NearbyLoad.Loading
        // The callback may switch the state to Joining partway through; the returned result then
        // replaces it.
        load = model.loadNearby(platform) { load = NearbyLoad.Joining }
    }

    /** Picks [network] and prefills its remembered password, if any. */
    fun choose(network: ScannedNetwork) {
        chosen = network
        typing = false
        // The field is always overwritten, which clears a password typed for a previously picked
        // network.
        password = remembered(network.ssid) ?: ""
    }

    /** Switches to typing in the name of a network that wasn't listed. */
    fun typeIn() {
        chosen = null
        typing = true
        typedName = ""
        password = ""
    }

    /** Back to the list. */
    fun back() {
        chosen = null
        typing = false
        typedName = ""
        password = ""
    }

    /** The picked network as a handoff target. Open networks carry a null password. */
    val target: HandoffTarget?
        get() = when {
            // A blank name gives no target. The password is passed as typed, even when it is
            // empty.
            typing -> typedName.takeIf { it.isNotBlank() }?.let { HandoffTarget.typedIn(it, password) }

            chosen != null -> {
                val network = chosen
                    ?.takeIf { it.encrypted.not() || password.isNotEmpty() }
                network?.let { picked ->
                    HandoffTarget(
                        picked.ssid,
                        if (picked.encrypted) password else null,
                        if (picked.encrypted) CurrentNetwork.Security.SECURED else CurrentNetwork.Security.OPEN,
                    )
                }
            }
            else -> null
        }
}
