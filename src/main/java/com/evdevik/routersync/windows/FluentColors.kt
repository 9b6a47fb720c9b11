/*
 * Builds the app's full set of theme colors in one of three ways: from the system's high-contrast
 * colors, or from fixed dark or light values whose accent pair comes from the Windows accent
 * palette when one is available. Colors are passed by position, so each argument list must follow
 * the constructor's parameter order exactly and end with the high-contrast flag. The accent hover
 * and pressed shades are derived when read rather than stored.
 */
package com.evdevik.routersync.windows

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** WinUI color roles for light, dark and high contrast themes. */
class FluentColors(
    val dark: Boolean,
    val background: Color,
    val card: Color,
    val cardStroke: Color,
    val text: Color,
    val textSecondary: Color,
    val textDisabled: Color,
    val control: Color,
    val controlHover: Color,
    val controlPressed: Color,
    val controlDisabled: Color,
    val controlStrokeTop: Color,
    val controlStrokeBottom: Color,
    val strongStroke: Color,
    val toggleOff: Color,
    val inputActive: Color,
    val subtleHover: Color,
    val subtlePressed: Color,
    val flyout: Color,
    val flyoutStroke: Color,
    val divider: Color,
    val accent: Color,
    val accentText: Color,
    val onAccent: Color,
    val accentDisabled: Color,
    val onAccentDisabled: Color,
    val success: Color,
    val successBackground: Color,
    val critical: Color,
    val criticalBackground: Color,
    val highContrast: Boolean = false,
) {
    /**
     * Derived by lowering opacity: an opaque accent becomes 90% alpha for hover and 80% alpha for
     * pressed.
     */
    val accentHover: Color get() = accent.copy(alpha = .9f)
    val accentPressed: Color get() = accent.copy(alpha = .8f)

    companion object {
        // Without an explicit value, the default calls WindowsAccessibility.highContrast() on
        // every call.
        fun of(dark: Boolean, highContrast: Boolean = WindowsAccessibility.highContrast()): FluentColors {
            if (highContrast) {
                val system = WindowsAccessibility.systemColors()
                // Darkness follows the system window color: a black window has luminance 0, which
                // is below .5, so dark is true. Many roles share one system color, and the subtle
                // hover and pressed states use the highlight at 25% and 40% alpha.
                return FluentColors(system.window.luminance() < .5f, system.window, system.window,
                    system.windowText, system.windowText, system.windowText, system.grayText,
                    system.buttonFace, system.buttonFace, system.buttonFace, system.buttonFace,
                    system.buttonText, system.buttonText, system.windowText, system.window,
                    system.window, system.highlight.copy(alpha = .25f), system.highlight.copy(alpha = .40f),
                    system.window, system.windowText, system.windowText, system.highlight, system.hotlight,
                    system.highlightText, system.grayText, system.window, system.windowText,
                    system.window, system.windowText, system.window, highContrast = true)
            }
            // A null palette makes both accent roles fall back to the fixed colors below.
            val accents = WindowsAccent.palette
            if (dark) {
                // Dark themes take palette entries 1 and 0, and light themes entries 4 and 5, for
                // accent and accent text.
                val accent = accents?.get(1) ?: Color(0xFF60CDFF)
                val accentText = accents?.get(0) ?: Color(0xFF99EBFF)
                return FluentColors(true, Color(0xFF202020), Color(0xFF2B2B2B), Color(0xFF1D1D1D),
                    Color.White, Color(0xFFCFCFCF), Color(0xFF787878), Color(0xFF2D2D2D),
                    Color(0xFF323232), Color(0xFF272727), Color(0xFF2A2A2A), Color(0xFF353535),
                    Color(0xFF303030), Color(0xFF9C9C9C), Color(0x1A000000), Color(0xFF1F1F1F),
                    Color(0x0FFFFFFF), Color(0x0AFFFFFF), Color(0xFF2C2C2C), Color(0xFF3B3B3B),
                    Color(0x15FFFFFF), accent, accentText, Color.Black, Color(0x28FFFFFF),
                    Color(0x87FFFFFF), Color(0xFF6CCB5F), Color(0xFF393D1B), Color(0xFFFF99A4),
                    Color(0xFF442726), false)
            }
            val accent = accents?.get(4) ?: Color(0xFF005FB8)
            val accentText = accents?.get(5) ?: Color(0xFF003E92)
            return FluentColors(false, Color(0xFFF3F3F3), Color(0xFFFBFBFB), Color(0xFFE5E5E5),
                Color(0xFF1B1B1B), Color(0xFF5D5D5D), Color(0xFFA0A0A0), Color(0xFFFBFBFB),
                Color(0xFFF6F6F6), Color(0xFFF5F5F5), Color(0xFFF5F5F5), Color(0xFFE5E5E5),
                Color(0xFFCCCCCC), Color(0xFF8A8A8A), Color(0x06000000), Color.White,
                Color(0x0A000000), Color(0x06000000), Color(0xFFF9F9F9), Color(0x1A000000),
                Color(0x14000000), accent, accentText, Color.White, Color(0x37000000),
                Color.White, Color(0xFF0F7B0F), Color(0xFFDFF6DD), Color(0xFFC42B1C), Color(0xFFFDE7E9),
                false)
        }
    }
}
