package com.evdevik.routersync.windows

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Swallows every pointer event so nothing behind the dialog receives it. */
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // Never returns normally; it ends only when the pointer input scope is cancelled.
    while (true) {
        awaitPointerEvent().changes.forEach { it.consume() }
    }
}
