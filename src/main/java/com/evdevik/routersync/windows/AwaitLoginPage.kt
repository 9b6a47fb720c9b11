package com.evdevik.routersync.windows

/** Suspends until the desktop signals that the login page was opened. */
suspend fun awaitLoginPage(desktop: RouterSyncDesktop) {
    // Takes one signal; concurrent waiters each need their own signal.
    desktop.loginPageOpened.receive()
}
