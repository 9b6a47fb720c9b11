package com.evdevik.routersync.windows

internal suspend fun handleLines(
    app: RouterSyncDesktop,
    lines: List<String>,
) {
    // The second argument is always false here; callers cannot change it.
    app.handle(lines, false)
}
