/*
 * Turns an Escape key press into a dialog dismissal, as a key-event callback that reports whether
 * it handled the event.
 */
package com.evdevik.routersync.windows

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class FluentContentDialogKeyHandler(
    private val onDismiss: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
            onDismiss()
            true
        } else {
            false
        }
}
