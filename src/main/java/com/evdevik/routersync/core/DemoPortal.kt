package com.evdevik.routersync.core

/** Shared portal scenario for the demo; [required] can be changed while it runs. */
class DemoPortal {
    /**
     * Volatile so a change made while running reaches later internet checks.
     */
    @Volatile var required: Boolean = false
    @Volatile var asksAfterHandoff: Boolean = true
        private set
}
