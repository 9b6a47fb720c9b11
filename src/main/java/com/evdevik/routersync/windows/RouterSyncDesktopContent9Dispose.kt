package com.evdevik.routersync.windows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.DialogWindowScope
import java.awt.event.ComponentListener

class RouterSyncDesktopContent9Dispose(
    private val dialogScope: DialogWindowScope,
    private val listener: ComponentListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Detaches the listener when the effect leaves composition, so no stale callback remains.
        dialogScope.window.removeComponentListener(listener)
    }
}
