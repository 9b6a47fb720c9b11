package com.evdevik.routersync.windows

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont
import org.jetbrains.skia.FontMgr

/**
 * Resolves the system Fluent typefaces installed on the machine:
 * Segoe UI Variable for text (with Segoe UI as fallback), the variable
 * display face for titles, and the Fluent icon font.
 */
internal object FluentFonts {
    /**
     * Returns the first candidate that is installed, or null if none is; a failed lookup counts as
     * not installed, so the next name is tried.
     */
    @OptIn(ExperimentalTextApi::class)
    private fun family(vararg names: String): FontFamily? {
        val name = names.firstOrNull { candidate ->
            runCatching { FontMgr.default.matchFamily(candidate).count() > 0 }.getOrDefault(false)
        } ?: return null
        return FontFamily(
            SystemFont(name, FontWeight.Normal),
            SystemFont(name, FontWeight.SemiBold),
            SystemFont(name, FontWeight.Bold),
        )
    }

    val text: FontFamily by lazy { family("Segoe UI Variable Text", "Segoe UI") ?: FontFamily.Default }
    val display: FontFamily by lazy { family("Segoe UI Variable Display", "Segoe UI") ?: FontFamily.Default }
    /**
     * Left null rather than Default when neither icon font is found, since a text face has no icon
     * glyphs.
     */
    val icons: FontFamily? by lazy { family("Segoe Fluent Icons", "Segoe MDL2 Assets") }
}
