package com.evdevik.routersync.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.coroutines.delay

@Composable
fun WindowsTextSize(
    scale: Float = remember { WindowsAccessibility.textScale() },
    content: @Composable () -> Unit
) {
    // Keeps the current density and replaces only the font scale.
    CompositionLocalProvider(
        LocalDensity provides Density(
            LocalDensity.current.density,
            fontScale = scale
        ),
        content = content
    )
}

@Composable
fun FlyoutDismissal(
    window: Window,
    keepOpen: () -> Boolean = { false },
    onDismiss: () -> Unit
) {
    // Lets the effects, keyed only on window, call the latest lambdas without restarting.
    val dismiss by rememberUpdatedState(onDismiss)
    val keep by rememberUpdatedState(keepOpen)
    DisposableEffect(window) {
        val listener = object : WindowAdapter() {
            override fun windowLostFocus(e: WindowEvent) {
                val to = e.oppositeWindow
                // Focus moving to a window this one owns keeps it open; moving to no window or an
                // unrelated one dismisses it.
                if (to == null || (to != window && to.owner != window)) {
                    if (!keep()) dismiss()
                }
            }
        }
        window.addWindowFocusListener(listener)
        onDispose { window.removeWindowFocusListener(listener) }
    }
    // Polls the native foreground window and dismisses once focus has moved elsewhere.
    LaunchedEffect(window) {
        if (!isWindows()) return@LaunchedEffect
        while (!window.isShowing) delay(16)
        NativeWindow.bringToFront(window)
        val start = NativeWindow.foreground()
        var traveled = false
        while (true) {
            delay(150)
            val fg = NativeWindow.foreground() ?: continue
            when {
                // Once the foreground has been the flyout, any later non-flyout foreground
                // dismisses it, even the window that was in front at start.
                NativeWindow.isFlyout(fg, window) -> traveled = true
                (traveled || fg != start) && !keep() -> {
                    dismiss()
                    return@LaunchedEffect
                }
            }
        }
    }
}

@Composable
fun NativeTitleBar(window: Window, dark: Boolean, caption: Color) {
    LaunchedEffect(window, dark, caption) {
        if (!isWindows()) return@LaunchedEffect
        // Title bar styling needs the native peer, which exists only once the window is
        // displayable.
        while (!window.isDisplayable) delay(16)
        NativeWindow.styleTitleBar(window, dark, caption)
    }
}
