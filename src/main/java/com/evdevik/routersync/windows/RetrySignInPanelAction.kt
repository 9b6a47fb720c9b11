package com.evdevik.routersync.windows

/**
 * Retries sign-in without checking routerSignInBlocked, unlike the refresh action.
 */
internal suspend fun RouterSyncDesktop.retrySignInPanelAction() {
    active.retryRouterSignIn()
}
