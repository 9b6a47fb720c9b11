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
