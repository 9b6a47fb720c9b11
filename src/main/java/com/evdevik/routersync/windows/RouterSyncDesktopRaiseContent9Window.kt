package com.evdevik.routersync.windows

import androidx.compose.ui.window.FrameWindowScope

/** Raises this scope's AWT window to the front. */
internal fun FrameWindowScope.raiseContent9Window(): Unit =
    raise(window)
