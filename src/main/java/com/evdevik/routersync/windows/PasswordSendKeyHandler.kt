/*
 * Maps a key-down Enter or numpad Enter to the send callback and marks the event consumed; any
 * other key or event type passes through with false.
 */
package com.evdevik.routersync.windows

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Enter or numpad Enter sends the password.
internal class PasswordSendKeyHandler(private val send: () -> Boolean) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.key != Key.Enter && event.key != Key.NumPadEnter) return false
        if (event.type != KeyEventType.KeyDown) return false

        // The Boolean from send is ignored, so the key counts as handled even when sending reports
        // failure.
        send()
        return true
    }
}
