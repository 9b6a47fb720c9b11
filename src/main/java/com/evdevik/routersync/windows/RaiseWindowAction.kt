package com.evdevik.routersync.windows

import androidx.compose.ui.window.FrameWindowScope

/**
 * Hands raise the underlying AWT window rather than the Compose scope.
 */
private fun raiseWindowAction(frame: FrameWindowScope) {
    raise(frame.window)
}
