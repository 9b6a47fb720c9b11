package com.evdevik.routersync.windows

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A Fluent glyph: [code] is the icon font codepoint and [fallback]
 * an equivalent vector image.
 */
internal class Glyph(val code: Char, val fallback: ImageVector)
