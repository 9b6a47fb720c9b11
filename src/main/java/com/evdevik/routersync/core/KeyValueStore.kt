package com.evdevik.routersync.core

/**
 * A minimal string key-value store. Booleans are kept as the strings
 * "true" and "false".
 */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
    /**
     * A missing key or any value but exactly "true" reads as false.
     */
    fun getBoolean(key: String): Boolean = getString(key) == "true"
    fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())
}
