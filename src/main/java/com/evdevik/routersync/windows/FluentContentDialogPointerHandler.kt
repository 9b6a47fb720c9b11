/*
 * Blocks pointer input behind a dialog: the handler opens one pointer-event scope and consumes
 * every change of every event it receives.
 */
package com.evdevik.routersync.windows

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object FluentContentDialogPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope { consumePointerEvents() }
    }
}

/** Swallows every pointer event so nothing behind the dialog receives it. */
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // The loop never ends on its own; it stops only when the pointer input coroutine is cancelled.
    while (true) {
        awaitPointerEvent().changes.forEach { it.consume() }
    }
}
