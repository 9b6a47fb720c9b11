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
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.ServiceLoader
import javax.accessibility.AccessibilityProvider
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Windows-specific window tweaks done through JNA.
 *
 * Every call is guarded and a failure is swallowed; off Windows everything is a no-op.
 */
internal object NativeWindow {

    /** `dwmapi`, loaded once; null off Windows or when the library cannot be loaded. */
    private val dwm: Dwm? by lazy {
        // Lazy, so loading is tried only once; a failed load stays null and every attribute call
        // then returns false.
        if (isWindows) runCatching { Native.load("dwmapi", Dwm::class.java) }.getOrNull() else null
    }

    /** Is the Java Access Bridge provider available through [ServiceLoader]? */
    fun accessBridgeAvailable(): Boolean = runCatching {
        ServiceLoader.load(AccessibilityProvider::class.java)
            .any { it.name == "com.sun.java.accessibility.AccessBridge" }
    }.getOrDefault(false)

    private fun hwnd(window: Window): WinDef.HWND? {
        // A window that is not displayable has no native handle to look up yet.
        if (!isWindows || !window.isDisplayable) return null
        return runCatching { WinDef.HWND(Native.getComponentPointer(window)) }.getOrNull()
    }

    private fun set(window: Window, attribute: Int, value: Int): Boolean {
        val lib = dwm ?: return false
        val hwnd = hwnd(window) ?: return false

        return runCatching {
            // The value is passed by pointer as a 4-byte int; a caption of red 1.0, green 0.5,
            // blue 0 arrives as 0x000080FF.
            val ref = IntByReference(value)
            // Only 0 (S_OK) counts as success; any other HRESULT or a thrown error gives false.
            lib.DwmSetWindowAttribute(hwnd, attribute, ref.pointer, 4) == 0
        }.getOrDefault(false)
    }

    /** Switch the frame between dark and light and give it the caption colour. */
    fun styleTitleBar(window: Window, dark: Boolean, caption: Color) {
        // DWMWA_USE_IMMERSIVE_DARK_MODE
        set(window, 20, if (dark) 1 else 0)

        // The attribute is a COLORREF, which is BGR rather than RGB.
        val colorref = (caption.blue * 255).roundToInt() shl 16 or
            ((caption.green * 255).roundToInt() shl 8) or
            (caption.red * 255).roundToInt()

        // DWMWA_CAPTION_COLOR
        set(window, 35, colorref)
    }

    /** Ask DWM for rounded window corners. */
    fun roundCorners(window: Window): Boolean =
        // DWMWA_WINDOW_CORNER_PREFERENCE = DWMWCP_ROUND
        set(window, 33, 2)

    /** Raise and focus the window, then ask Windows to make it the foreground window. */
    fun bringToFront(window: Window) {
        window.toFront()
        window.requestFocus()

        val hwnd = hwnd(window) ?: return

        // The result is ignored; if Windows refuses the switch, the AWT raise and focus above
        // still apply.
        runCatching { User32.INSTANCE.SetForegroundWindow(hwnd) }
    }

    /** The current foreground window's handle, or null off Windows or on failure. */
    fun foreground(): Pointer? =
        if (!isWindows) null else runCatching { User32.INSTANCE.GetForegroundWindow()?.pointer }.getOrNull()

    /** Does [handle] belong to [window] or to one of its showing owned windows? */
    fun isFlyout(handle: Pointer?, window: Window): Boolean {
        if (handle == null) return false

        if (hwnd(window)?.pointer == handle) return true

        // Owned windows that are not showing never match, even when their handle equals the given
        // one.
        return window.ownedWindows.any { it.isShowing && hwnd(it)?.pointer == handle }
    }

    private interface Dwm : Library {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, attribute: Int, value: Pointer, size: Int): Int
    }
}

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
        if (!isWindows) return@LaunchedEffect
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
        if (!isWindows) return@LaunchedEffect
        // Title bar styling needs the native peer, which exists only once the window is
        // displayable.
        while (!window.isDisplayable) delay(16)
        NativeWindow.styleTitleBar(window, dark, caption)
    }
}
