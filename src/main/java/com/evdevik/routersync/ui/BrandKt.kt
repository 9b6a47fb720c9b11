@file:JvmName("BrandKt")

package com.evdevik.routersync.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RouterSyncTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // primaryContainer and onPrimaryContainer use the same night/onSign pair in both modes, so
    // those surfaces keep the sign look whatever the theme.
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
    // Roles not set here fall back to the Material defaults of the chosen light or dark scheme.
    MaterialTheme(colorScheme = scheme, content = content)
}
