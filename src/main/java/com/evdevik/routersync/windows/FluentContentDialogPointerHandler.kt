package com.evdevik.routersync.windows

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Stateless, so one shared instance serves every dialog's pointer blocking.
 */
internal object FluentContentDialogPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope { consumePointerEvents() }
    }
}
