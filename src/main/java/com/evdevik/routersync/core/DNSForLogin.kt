package com.evdevik.routersync.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object DNSForLogin {
    private val switches = listOf("override_vpn", "rebind_protection", "force_dns")

    /**
     * Sets mode to "auto" and turns off the VPN override, rebind protection
     * and forced DNS. Null if they already are, or [config] is no object.
     */
    fun relaxed(config: JsonElement): JsonElement? {
        val root = config as? JsonObject ?: return null
        val fields = root.toMutableMap()
        // Missing fields read as "auto" and false, so a config lacking them already counts as
        // relaxed.
        val mode = root["mode"].str ?: "auto"
        val vpn = root["override_vpn"].bool ?: false
        val rebind = root["rebind_protection"].bool ?: false
        val force = root["force_dns"].bool ?: false
        if (mode == "auto" && !vpn && !rebind && !force) return null
        fields["mode"] = JsonPrimitive("auto")
        fields["override_vpn"] = JsonPrimitive(false)
        fields["rebind_protection"] = JsonPrimitive(false)
        fields["force_dns"] = JsonPrimitive(false)
        return JsonObject(fields)
    }

    /** Writes back the saved mode and switches, and any saved field [current] lacks. */
    fun restoring(saved: JsonElement, current: JsonElement): JsonElement {
        val backup = saved as? JsonObject ?: return saved
        // If [current] is no object, [saved] is written back whole.
        val fields = (current as? JsonObject)?.toMutableMap() ?: return saved
        // Mode and switches always take the saved values. Other saved fields only fill gaps, so
        // current values win there.
        backup.forEach { (k, v) ->
            if (k == "mode" || k in switches || k !in fields) fields[k] = v
        }
        return JsonObject(fields)
    }

    /** Has [current] caught up with [saved]? Compares the mode and the switches. */
    fun matches(saved: JsonElement, current: JsonElement): Boolean =
        (saved["mode"].str ?: "auto") == (current["mode"].str ?: "auto") &&
            switches.all { (saved[it].bool ?: false) == (current[it].bool ?: false) }
}
