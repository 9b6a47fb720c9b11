/*
 * Represents the cloud sync state as sealed cases and maps each to Italian and English text passed
 * to L, formatting a Synced time with clock.
 */
package com.evdevik.routersync.core

import java.text.SimpleDateFormat
import java.util.Date

/** How cloud sync is doing, as the UI shows it. */
sealed interface SyncStatus {
    data object Off : SyncStatus
    data object Working : SyncStatus
    /**
     * Only the hour and minute reach line, so the day is not shown.
     */
    data class Synced(val at: Long) : SyncStatus         // epoch millis
    data object NeedsSignIn : SyncStatus
    data object Unavailable : SyncStatus
    data class Failed(val reason: String) : SyncStatus

    /** Plain-language line for the current state. */
    val line: String
        get() = when (this) {
            Off -> L("Spenta", "Off")
            Working -> L("Sincronizzo…", "Syncing…")
            is Synced -> L("Sincronizzato alle ${clock(at)}", "Synced at ${clock(at)}")
            NeedsSignIn -> L("Accedi di nuovo a Google per continuare", "Sign in to Google again to keep syncing")
            Unavailable -> L("Google Drive non è ancora attivo in questa versione di RouterSync",
                "Google Drive sync isn't available in this version of RouterSync")
            is Failed -> L("Non sincronizzato: $reason", "Not synced: $reason")
        }

    companion object {
        /**
         * Builds a new formatter on each call in the default time zone, so 0 millis reads 00:00
         * only where that zone is UTC.
         */
        @JvmStatic
        fun clock(millis: Long): String =
            SimpleDateFormat("HH:mm").format(Date(millis))
    }
}
