package com.evdevik.routersync.windows

import androidx.compose.ui.window.DialogWindowScope

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Re-places the dialog whenever it is resized or shown. */
class DialogPlaceListener internal constructor(
    private val dialogWindow: DialogWindowScope,
) : ComponentAdapter() {
    /**
     * A size change moves where the dialog belongs, so placement is recomputed.
     */
    override fun componentResized(event: ComponentEvent) = RouterSyncDesktop.placeDialog(dialogWindow)

    /**
     * Showing also places it, covering a dialog that is shown without a resize.
     */
    override fun componentShown(event: ComponentEvent) = RouterSyncDesktop.placeDialog(dialogWindow)
}
