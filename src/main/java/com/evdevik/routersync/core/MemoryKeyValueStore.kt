/*
 * Keeps string settings in a concurrent in-memory map, so they last only while the process runs.
 */
package com.evdevik.routersync.core

import java.util.concurrent.ConcurrentHashMap

class MemoryKeyValueStore private constructor(values: Map<String, String>) : KeyValueStore {
    private val values = ConcurrentHashMap(values)

    constructor() : this(emptyMap())

    override fun getString(key: String): String? = values[key]

    override fun putString(key: String, value: String?) {
        // Null means delete, because ConcurrentHashMap rejects null values.
        if (value == null) {
            values.remove(key)
        } else {
            values[key] = value
        }
    }
}
