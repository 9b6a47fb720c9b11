package com.evdevik.routersync.core

/**
 * Storage for secrets.
 *
 * Never pass anything returned from this store into a log line.
 */
interface SecretStore {

    /**
     * Returns String?, so callers must handle a missing secret.
     */
    fun string(key: String): String?

    fun set(key: String, value: String?)

    /** Every stored secret key. */
    fun keys(): Collection<String> = emptyList()
}
