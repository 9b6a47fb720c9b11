package com.evdevik.routersync.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object BandPlan {
    /**
     * Switches off the enabled networks on every 2.4 GHz radio. [keeping] is
     * spared when it is broadcast on 2.4 GHz only (see [keeps]). Null if
     * nothing changed.
     */
    fun without24(wifi: JsonElement, keeping: String): JsonElement? {
        // Anything but an object holding a "res" array yields null, the same as no change.
        val root = (wifi as? JsonObject)?.toMutableMap() ?: return null
        val r = (root["res"] as? JsonArray)?.toMutableList() ?: return null
        // [keeping] is spared only when it is on 2.4 GHz alone. Otherwise spare is null, and every
        // enabled 2.4 GHz network, [keeping] included, is switched off.
        val spare = keeping.takeIf { keeps(it, wifi) }

        var changed = false
        for (index in r.indices) {
            val item = (r[index] as? JsonObject)?.toMutableMap() ?: continue
            // The band comes from the radio's band string together with its channel.
            val band = WiFiBand.of(item["band"].str, item["channel"].int)
            if (band != WiFiBand.GHZ24) continue
            val ifaces = (item["ifaces"] as? JsonArray)?.toMutableList() ?: continue
            if (switchOff(ifaces, spare)) changed = true
            item["ifaces"] = JsonArray(ifaces)
            r[index] = JsonObject(item)
        }
        // Null lets callers skip writing a config that would be identical.
        if (!changed) return null
        root["res"] = JsonArray(r)
        return JsonObject(root)
    }

    /** Switches off every enabled network of the MLO config. Null if nothing changed. */
    fun withoutMLO(mlo: JsonElement): JsonElement? {
        val root = (mlo as? JsonObject)?.toMutableMap() ?: return null
        val r = (root["res"] as? JsonObject)?.toMutableMap() ?: return null
        val ifaces = (r["ifaces"] as? JsonArray)?.toMutableList() ?: return null
        // No enabled network in the MLO list means nothing is written, so the result is null.
        if (!switchOff(ifaces)) return null
        r["ifaces"] = JsonArray(ifaces)
        root["res"] = JsonObject(r)
        return JsonObject(root)
    }

    /** True if [routerSSID] is enabled on a 2.4 GHz radio and on no other band. */
    fun keeps(routerSSID: String, wifi: JsonElement): Boolean {
        val res = wifi["res"].array ?: return false
        // An empty SSID is never kept, even if a network with an empty SSID is enabled.
        if (routerSSID.isEmpty()) return false
        var routerOn24 = false
        var routerElsewhere = false
        for (item in res) {
            val radio24 = WiFiBand.of(item["band"].str, item["channel"].int) == WiFiBand.GHZ24
            for (iface in item["ifaces"].array ?: continue) {
                // Disabled networks with the same SSID neither keep it nor rule it out.
                if (iface["ssid"].str != routerSSID || iface["enabled"].bool != true) continue
                if (radio24) routerOn24 = true else routerElsewhere = true
            }
        }
        // Enabled on both a 2.4 GHz and a 5 GHz radio gives false, so without24 switches it off
        // like any other.
        return routerOn24 && !routerElsewhere
    }

    /** SSIDs broadcast by the router's WiFi, empty ones left out. */
    fun ssids(config: JsonElement): List<String> =
        networks(config).mapNotNull { it["ssid"].str }.filter { it.isNotEmpty() }

    // MARK: - Restore fidelity

    /**
     * Copies the enabled flag of each network in [saved] onto the network of
     * the same name in [current], leaving everything else untouched. Networks
     * missing from [saved] are left alone.
     */
    fun restoringEnabled(saved: JsonElement, current: JsonElement): JsonElement {
        val onSaved = enabledNetworks(saved)

        val root = (current as? JsonObject)?.toMutableMap() ?: return current
        val res = root["res"] ?: return current
        // "res" is either a list of radios (the WiFi config) or one object (the MLO config), and
        // both shapes are rewritten in place.
        root["res"] =
            if (res is JsonArray) JsonArray(res.map { restoreHolder(onSaved, it) })
            else restoreHolder(onSaved, res)

        return JsonObject(root)
    }

    /**
     * True when [current] has networks and each one named in [saved] still
     * carries the enabled flag it had there.
     */
    fun matches(saved: JsonElement, current: JsonElement): Boolean {
        val now = enabledNetworks(current)
        // With no named networks in [current], this is false even when [saved] is empty.
        if (now.isEmpty()) return false
        for ((name, enabled) in enabledNetworks(saved)) {
            // Names missing from [current] are skipped and do not cause a mismatch.
            val current = now[name] ?: continue
            if (current != enabled) return false
        }
        return true
    }

    // A network's name, or its SSID where it has none.
    private fun nameOf(network: JsonElement): String? =
        network["name"].str ?: network["ssid"].str

    // Enabled flag of every named network, keyed by name.
    private fun enabledNetworks(config: JsonElement): Map<String, Boolean> =
        networks(config).mapNotNull { network ->
            val name = nameOf(network) ?: return@mapNotNull null
            // A missing enabled flag counts as disabled.
            name to (network["enabled"].bool ?: false)
        }.toMap()

    /** All WiFi networks across every radio in a GL.iNet router config. */
    private fun networks(config: JsonElement): List<JsonElement> {
        val res = config["res"]
        return if (res is JsonArray) {
            res.flatMap { it["ifaces"].array.orEmpty() }
        } else {
            res["ifaces"].array.orEmpty()
        }
    }

    // Switches off every enabled network except [sparing]; true if any was switched off.
    private fun switchOff(networks: MutableList<JsonElement>, sparing: String? = null): Boolean {
        var changed = false
        for (slot in networks.indices) {
            val network = (networks[slot] as? JsonObject)?.toMutableMap() ?: continue
            if (network["enabled"].bool == true && network["ssid"].str != sparing) {
                network["enabled"] = JsonPrimitive(false)
                networks[slot] = JsonObject(network)
                changed = true
            }
        }
        return changed
    }

    private fun restoreHolder(saved: Map<String, Boolean>, holder: JsonElement): JsonElement {
        val obj = (holder as? JsonObject)?.toMutableMap() ?: return holder
        // A holder without an "ifaces" array is returned unchanged.
        val ifaces = obj["ifaces"] as? JsonArray ?: return holder
        val restored = ifaces.map { iface ->
            val enabled = saved[nameOf(iface)]
            // Every network with that name gets the saved flag, on every radio.
            if (iface is JsonObject && enabled != null) JsonObject(iface + ("enabled" to JsonPrimitive(enabled)))
            else iface
        }
        obj["ifaces"] = JsonArray(restored)
        return JsonObject(obj)
    }
}
