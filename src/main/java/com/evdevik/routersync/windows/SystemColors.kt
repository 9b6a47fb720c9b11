package com.evdevik.routersync.windows

import androidx.compose.ui.graphics.Color

/** Colori di sistema come Color di Compose. */
internal class SystemColors(
    val window: Color,
    val windowText: Color,
    val highlight: Color,
    val highlightText: Color,
    val grayText: Color,
    val buttonFace: Color,
    val buttonText: Color,
    val hotlight: Color,
) {
    override fun toString(): String =
        "SystemColors(window=$window, windowText=$windowText, highlight=$highlight, " +
            "highlightText=$highlightText, grayText=$grayText, buttonFace=$buttonFace, " +
            "buttonText=$buttonText, hotlight=$hotlight)"

    /**
     * Mixes the same eight fields as equals with factor 31, keeping equal instances at equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = window.hashCode()
        result = result * 31 + windowText.hashCode()
        result = result * 31 + highlight.hashCode()
        result = result * 31 + highlightText.hashCode()
        result = result * 31 + grayText.hashCode()
        result = result * 31 + buttonFace.hashCode()
        result = result * 31 + buttonText.hashCode()
        result = result * 31 + hotlight.hashCode()
        return result
    }

    /**
     * Equality covers all eight colors, so two instances built from the same system colors compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SystemColors) return false
        return window == other.window &&
            windowText == other.windowText &&
            highlight == other.highlight &&
            highlightText == other.highlightText &&
            grayText == other.grayText &&
            buttonFace == other.buttonFace &&
            buttonText == other.buttonText &&
            hotlight == other.hotlight
    }
}
