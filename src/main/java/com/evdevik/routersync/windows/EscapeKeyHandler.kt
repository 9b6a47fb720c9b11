package com.evdevik.routersync.windows

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Only an Escape key-down hides the panel and returns true; other events pass through.
 */
private fun escapeKeyHandler(desktop: RouterSyncDesktop): (KeyEvent) -> Boolean = { event ->
    event.key == Key.Escape && event.type == KeyEventType.KeyDown && run {
        desktop.hidePanel()
        true
    }
}
