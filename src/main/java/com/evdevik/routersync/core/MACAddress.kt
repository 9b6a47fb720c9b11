package com.evdevik.routersync.core

object MACAddress {
    /**
     * Normalizes MAC text to upper-case, colon-separated byte pairs.
     * Returns null for malformed input or the all-zero address.
     */
    @JvmStatic
    fun normalize(text: String): String? {
        // Lower-cased hex letters count too; every non-hex character drops out here and is checked
        // as a separator below.
        val hex = text.uppercase().filter { it in HexDigits }
        val grouping = text.filterNot { it in AnyCaseHexDigits }
        // Separator positions aren't checked, so "aabb-ccdd.eeff" also yields AA:BB:CC:DD:EE:FF.
        if (hex.length != 12 || grouping.any { it !in GroupingSeparators }) return null

        val mac = hex.chunked(2).joinToString(":")
        return mac.takeUnless { it == "00:00:00:00:00:00" }
    }

    private const val HexDigits = "0123456789ABCDEF"
    private const val AnyCaseHexDigits = "0123456789abcdefABCDEF"
    private const val GroupingSeparators = ":-. "
}
