/*
 * Reads Windows accessibility settings and system colors for the UI, each with a fixed default
 * when not on Windows or when a query fails. Flag queries and color lookups go through a user32
 * binding that is loaded once, lazily. Text scale comes from the registry and high contrast from
 * an AWT desktop property.
 */
package com.evdevik.routersync.windows

import androidx.compose.ui.graphics.Color
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import java.awt.SystemColor
import java.awt.Toolkit
import java.awt.Color as AwtColor

object WindowsAccessibility {
    private val user: User? by lazy {
        if (isWindows) runCatching { Native.load("user32", User::class.java) }.getOrNull() else null
    }

    /**
     * Gives null when user32 isn't loaded or the call fails or throws, and each caller picks its
     * own default, so an unreadable screen reader flag reads false but an unreadable animation
     * flag reads true.
     */
    private fun flag(action: Int): Boolean? = user?.let {
        runCatching {
            val value = IntByReference()
            if (it.SystemParametersInfoW(action, 0, value, 0)) value.value != 0 else null
        }.getOrNull()
    }

    fun screenReaderRunning(): Boolean = flag(70) ?: false
    fun animations(): Boolean = flag(4162) ?: true

    /**
     * A registry value of 150 gives 1.5, and values outside 100..225 are clamped, so 300 gives
     * 2.25.
     */
    fun textScale(): Float {
        if (!isWindows) return 1f
        return runCatching {
            Advapi32Util.registryGetIntValue(
                WinReg.HKEY_CURRENT_USER,
                "SOFTWARE\\Microsoft\\Accessibility",
                "TextScaleFactor",
            ).coerceIn(100, 225) / 100f
        }.getOrDefault(1f)
    }

    fun highContrast(): Boolean = isWindows &&
        runCatching { Toolkit.getDefaultToolkit().getDesktopProperty("win.highContrast.on") as? Boolean }
            .getOrNull() == true

    @JvmStatic
    internal fun systemColors(): SystemColors = SystemColors(
        sysColor(5, SystemColor.window),
        sysColor(8, SystemColor.windowText),
        sysColor(13, SystemColor.textHighlight),
        sysColor(14, SystemColor.textHighlightText),
        sysColor(17, SystemColor.textInactiveText),
        sysColor(15, SystemColor.control),
        sysColor(18, SystemColor.controlText),
        sysColor(26, SystemColor.textHighlight),
    )

    // GetSysColor returns 0x00BBGGRR
    private fun sysColor(index: Int, fallback: AwtColor): Color {
        val rgb = user?.let { runCatching { it.GetSysColor(index) }.getOrNull() }
        // For 0x00332211 this gives red 0x11, green 0x22 and blue 0x33; without user32 the AWT
        // color's ARGB value is used instead.
        return if (rgb != null) Color(rgb and 0xFF, (rgb shr 8) and 0xFF, (rgb shr 16) and 0xFF)
        else Color(fallback.rgb)
    }

    private interface User : Library {
        fun SystemParametersInfoW(action: Int, param: Int, value: IntByReference, winIni: Int): Boolean
        fun GetSysColor(index: Int): Int
    }
}
