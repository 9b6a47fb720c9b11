/*
 * Holds the app's brand colors and Signika-based text styles in one singleton, and wraps content
 * in a Material 3 theme built from them. RouterSyncTheme picks a dark or light color scheme, fills
 * its slots from Brand values plus a few inline grays, and hands it to MaterialTheme, so children
 * read themed colors through MaterialTheme rather than from Brand.
 */
package com.evdevik.routersync.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** Brand palette + type. */
object Brand {
    /**
     * night and onSign fill primaryContainer and onPrimaryContainer in both schemes, so
     * sign-styled surfaces keep the same look in light and dark mode.
     */
    val night    = Color(0xFF213A5E)
    val nightDeep= Color(0xFF0E1A2D)
    val onSign   = Color(0xFFEEF3FA)
    val coral    = Color(0xFFFF7A63)
    val brandBlue= Color(0xFF23508F)
    val brandBlueDark = Color(0xFF8FB3EE)

    // semantic status
    val green    = Color(0xFF34C759)
    /**
     * These status colors are not mapped into either color scheme below, so they stay the same
     * whichever theme is active.
     */
    val orange   = Color(0xFFFF9500)
    val blue     = Color(0xFF0A84FF)
    val red      = Color(0xFFFF3B30)
    val gray     = Color(0xFF8E8E93)

    /** Signika Bold/SemiBold display treatment */
    fun sign(size: TextUnit, bold: Boolean = true) = TextStyle(
        fontFamily = SignikaFamily,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.SemiBold,
        fontSize = size,
        lineHeight = size * 1.12
    )

    /**
     * Line height is 1.12 times the size, so signTitle gets 34 × 1.12 = 38.08sp; only signTitle is
     * Bold, while the other two are SemiBold.
     */
    val signTitle = sign(34.sp, true)
    val sectionTitle = sign(20.sp, false)
    val gateName = sign(18.sp, false)

    /** Corner radius of sign-styled surfaces; smaller in compact mode. */
    fun signRadius(compact: Boolean): Dp = if (compact) 6.dp else 8.dp
}

@Composable
fun RouterSyncTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // dark defaults to the system dark-mode setting; passing it explicitly overrides that.
    val scheme = if (dark) darkColorScheme(
        primary = Brand.brandBlueDark, onPrimary = Brand.nightDeep,
        primaryContainer = Brand.night, onPrimaryContainer = Brand.onSign,
        secondaryContainer = Color(0xFF1F2A3A), onSecondaryContainer = Brand.brandBlueDark,
        background = Color.Black, surface = Color.Black,
        surfaceContainer = Color(0xFF1C1C1E), surfaceContainerHigh = Color(0xFF2C2C2E),
        surfaceContainerHighest = Color(0xFF3A3A3C), surfaceContainerLow = Color(0xFF1C1C1E)
    ) else lightColorScheme(
        primary = Brand.brandBlue, onPrimary = Color.White,
        primaryContainer = Brand.night, onPrimaryContainer = Brand.onSign,
        secondaryContainer = Color(0xFFDCE4F0), onSecondaryContainer = Brand.brandBlue,
        background = Color(0xFFF2F2F7), surface = Color(0xFFF2F2F7),
        surfaceContainer = Color.White, surfaceContainerHigh = Color(0xFFE9E9EF),
        surfaceContainerHighest = Color(0xFFE0E0E6), surfaceContainerLow = Color.White
    )
    MaterialTheme(colorScheme = scheme, content = content)
}
