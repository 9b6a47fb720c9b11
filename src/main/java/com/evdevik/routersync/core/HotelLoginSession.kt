package com.evdevik.routersync.core

import kotlinx.serialization.Serializable

// A logged-in session: when this device logged in, when it was last seen
// online, and the session length once it could be estimated.
@Serializable
data class HotelLoginSession(
    val loggedInAt: Long? = null,
    val lastOnline: Long? = null,
    val length: Long? = null
) {
    companion object {
        // Usual session lengths in hours, converted to milliseconds.
        private val USUAL_LENGTHS = listOf(1, 2, 3, 4, 6, 8, 12, 24, 48, 72, 168)
            .map { it * 3_600_000L }

        // Five minutes of slack on either side of the observed window.
        private const val SLACK_MS = 300_000L

        // Expiries under ten minutes are not estimated.
        private const val MEASURABLE_MS = 600_000L

        // Estimates the session length from the last time it was seen online
        // and the time within which it had expired. Exactly one fitting usual
        // length is taken as the length; with none fitting and a window of at
        // most twenty minutes, expiredWithin itself is used; otherwise null.
        fun estimateLength(sawOnline: Long, expiredWithin: Long): Long? {
            if (expiredWithin < sawOnline || expiredWithin < MEASURABLE_MS) return null
            // Example: sawOnline 6,900,000 and expiredWithin 7,500,000 give a window of 6,600,000
            // to 7,800,000, so only two hours (7,200,000) fits.
            val matching = USUAL_LENGTHS.filter {
                it >= sawOnline - SLACK_MS && it <= expiredWithin + SLACK_MS
            }
            // Example: sawOnline 5,000,000 and expiredWithin 5,500,000 match no usual length, and
            // the 500,000 gap returns 5,500,000.
            return matching.singleOrNull()
                ?: expiredWithin.takeIf { matching.isEmpty() && it - sawOnline <= 1_200_000L }
        }
    }
}
