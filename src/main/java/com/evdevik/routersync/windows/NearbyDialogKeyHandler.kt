package com.evdevik.routersync.windows

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.evdevik.routersync.ui.NearbyPicker

// Escape steps the picker back while a network is chosen or typing is on; otherwise it closes
// the dialog. Every other key is left unhandled.
internal class NearbyDialogKeyHandler(private val picker: NearbyPicker, private val onClose: () -> Unit) :
    (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.key != Key.Escape) return false
        // The Escape key-up is not consumed.
        if (event.type != KeyEventType.KeyDown) return false

        // This backs out one step at a time, and only an idle picker closes the dialog.
        if (picker.chosen != null || picker.typing) picker.back() else onClose()
        return true
    }
}
