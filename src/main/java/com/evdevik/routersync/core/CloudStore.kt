package com.evdevik.routersync.core

/** A key-value store of strings. */
interface CloudStore {
    /**
     * Null means no string is held under [key].
     */
    fun string(key: String): String?
    fun set(key: String, value: String?)
    fun keys(): Collection<String>

    /** Whether a [set] is transmitted later rather than immediately. */
    val sendsLater: Boolean
        get() = false
}
