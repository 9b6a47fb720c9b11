/*
 * Holds the app's text styles; each getter builds a fresh TextStyle on every read, and the first
 * read resolves the lazily looked-up Fluent font families.
 */
package com.evdevik.routersync.windows

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Fluent type ramp. */
internal object FluentType {
    val caption: TextStyle get() = TextStyle(fontSize = 12.sp, fontFamily = FluentFonts.text, lineHeight = 16.sp)
    val body: TextStyle get() = TextStyle(fontSize = 14.sp, fontFamily = FluentFonts.text, lineHeight = 20.sp)
    /**
     * Built from body, so it keeps the 14sp size and 20sp line height and changes only the weight.
     */
    val bodyStrong: TextStyle get() = body.copy(fontWeight = FontWeight.SemiBold)
    val subtitle: TextStyle
        get() = TextStyle(
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FluentFonts.display,
            lineHeight = 28.sp,
        )
    val title: TextStyle
        get() = TextStyle(
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FluentFonts.display,
            lineHeight = 36.sp,
        )
}
