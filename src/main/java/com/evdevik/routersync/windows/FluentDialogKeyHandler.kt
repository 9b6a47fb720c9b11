/*
 * Acts on key-down events only, and returns true exactly when it ran a callback, which tells
 * Compose the event was consumed.
 */
package com.evdevik.routersync.windows

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Escape closes the dialog; Enter or numpad Enter confirms it when a confirm action is given.
internal class FluentDialogKeyHandler(
    private val onClose: () -> Unit,
    private val onEnter: (() -> Unit)? = null,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false here, so a press acts only on its down stroke.
        if (event.type != KeyEventType.KeyDown) return false
        return when {
            event.key == Key.Escape -> {
                onClose()
                true
            }

            // With no confirm action, Enter reaches the else branch and returns false, which
            // leaves the key to other handlers.
            onEnter != null && (event.key == Key.Enter || event.key == Key.NumPadEnter) -> {
                onEnter()
                true
            }

            else -> {
                false
            }
        }
    }
}
