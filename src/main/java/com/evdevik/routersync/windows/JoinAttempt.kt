package com.evdevik.routersync.windows

/** How a join is carried out. */
internal sealed interface JoinAttempt {
    /** Joining uses a profile that is already saved. */
    data object SavedProfile : JoinAttempt

    /** Joining writes a new profile with the given security. */
    data class Written(val security: ProfileSecurity) : JoinAttempt
}
