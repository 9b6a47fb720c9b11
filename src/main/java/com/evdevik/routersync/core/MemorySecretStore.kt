/*
 * Holds secrets in a concurrent in-memory map for the process lifetime, where setting null deletes
 * the key.
 */
package com.evdevik.routersync.core

import java.util.concurrent.ConcurrentHashMap

class MemorySecretStore private constructor(values: Map<String, String>) : SecretStore {
    private val values = ConcurrentHashMap(values)

    constructor() : this(emptyMap())

    override fun string(key: String): String? = values[key]

    override fun set(key: String, value: String?) {
        if (value == null) {
            values.remove(key)
        } else {
            values[key] = value
        }
    }

    /**
     * Copies the keys into a list, so later writes don't change what the caller iterates.
     */
    override fun keys(): Collection<String> = values.keys.toList()
}
