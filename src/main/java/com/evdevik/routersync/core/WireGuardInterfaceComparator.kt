/*
 * Orders WireGuard interface entries by their ".index" value, ascending.
 */
package com.evdevik.routersync.core

import kotlinx.serialization.json.JsonElement

class WireGuardInterfaceComparator : Comparator<Map.Entry<String, JsonElement>> {
    /**
     * When the lookup yields no integer, the entry sorts as index 0, so it ties with a real index
     * 0.
     */
    override fun compare(a: Map.Entry<String, JsonElement>, b: Map.Entry<String, JsonElement>): Int =
        compareValues(a.value.get(".index").int ?: 0, b.value.get(".index").int ?: 0)
}
