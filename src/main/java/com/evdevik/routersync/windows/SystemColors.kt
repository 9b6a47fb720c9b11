package com.evdevik.routersync.windows

import androidx.compose.ui.graphics.Color

/** Colori di sistema come Color di Compose. */
internal data class SystemColors(
    val window: Color,
    val windowText: Color,
    val highlight: Color,
    val highlightText: Color,
    val grayText: Color,
    val buttonFace: Color,
    val buttonText: Color,
    val hotlight: Color,
)
