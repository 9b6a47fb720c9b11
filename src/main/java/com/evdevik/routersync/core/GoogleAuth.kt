package com.evdevik.routersync.core

/**
 * What the sync needs from Google: a token, asked for either with
 * or without the user's involvement.
 */
interface GoogleAuth {
    /**
     * Defaults to true, so implementations that always have Google need not override it.
     */
    val isAvailable: Boolean
        get() = true

    /**
     * A token for Google Drive.
     *
     * @param interactive whether the user may be involved in getting it.
     * @param refresh whether a new token is asked for.
     */
    suspend fun token(interactive: Boolean, refresh: Boolean = false): String?
}

/**
 * One of Google's addresses, or the same path on the address that the `routersync.google` system
 * property names (a stand-in such as stubs/google); Google's is the default.
 */
fun googleURL(url: String): String =
    System.getProperty("routersync.google")?.let { url.replaceFirst(Regex("^https://[^/]+"), it.trimEnd('/')) } ?: url
