package com.evdevik.routersync.core

// Result of a connectivity check. LoginRequired carries the login url, or
// null when none is known.
sealed class InternetCheck {
    /**
     * The class is sealed, so a when expression over these three cases needs no else branch.
     */
    data object Online : InternetCheck()
    data object Offline : InternetCheck()
    data class LoginRequired(val url: String?) : InternetCheck()
}
