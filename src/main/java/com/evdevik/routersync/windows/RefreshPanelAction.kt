package com.evdevik.routersync.windows

/// Refresh router state — or retry router sign-in when sign-in is blocked.
internal suspend fun RouterSyncDesktop.refreshPanelAction() {
    // Read active once so the check and the call hit one model.
    val model = active
    if (model.current.routerSignInBlocked) {
        model.retryRouterSignIn()
    } else {
        model.refresh()
    }
}
