package com.evdevik.routersync.windows

/**
 * Runs demo sign-in in the caller's coroutine; no dispatcher switch happens here.
 */
private suspend fun demoSignInAction(desktop: RouterSyncDesktop) {
    desktop.demo.signIn()
}
