package com.evdevik.routersync.windows

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.DialogWindowScope

import kotlinx.coroutines.delay

/**
 * An undisplayable window keeps this coroutine polling until it is cancelled.
 */
private suspend fun roundCornersLoop(
    dialogWindow: DialogWindowScope,
    rounded: MutableState<Boolean>,
) {
    // `isDisplayable` stays false until the native peer exists. Poll every 16 ms
    // until it is true, then round the corners once.
    while (!dialogWindow.window.isDisplayable) delay(16)
    // The result is stored, so callers can tell whether rounding took effect.
    rounded.value = NativeWindow.roundCorners(dialogWindow.window)
}
