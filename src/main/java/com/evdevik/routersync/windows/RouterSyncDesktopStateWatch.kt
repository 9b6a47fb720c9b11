package com.evdevik.routersync.windows

import com.evdevik.routersync.core.RouterSyncModel

/**
 * A non-null demoModel replaces the live model; tray and menu updates are skipped while they are
 * null.
 */
internal suspend fun RouterSyncDesktop.watchState(demoModel: RouterSyncModel?) {
    (
        demoModel?: model
        ).state.collect { s ->
        tray?.setToolTip(trayTooltip(s))
        nativeMenu?.update(s)
    }
}
