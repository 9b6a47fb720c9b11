package com.evdevik.routersync.ui

/** Which location step the card asks for, so the network's name can be read. */
enum class LocationNeed {
    /** Location access is not granted. */
    ACCESS,

    /** Access is granted, but only the approximate location. */
    PRECISE,

    /** The device's location is switched off. */
    TURN_ON,

    /** Asking again is no use: it can only be allowed in the settings. */
    IN_SETTINGS,
}
