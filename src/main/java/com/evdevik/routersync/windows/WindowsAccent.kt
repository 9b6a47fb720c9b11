/*
 * Lazily reads the current user's accent palette from the registry as eight Compose colors, giving
 * null off Windows or when the value can't be read or holds fewer than 31 bytes.
 */
package com.evdevik.routersync.windows

import androidx.compose.ui.graphics.Color
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

object WindowsAccent {
    @JvmStatic
    val palette: List<Color>? by lazy {
        if (!isWindows) return@lazy null
        runCatching {
            val bytes = Advapi32Util.registryGetBinaryValue(
                WinReg.HKEY_CURRENT_USER,
                """Software\Microsoft\Windows\CurrentVersion\Explorer\Accent""",
                "AccentPalette",
            )
            (0 until 8).map {
                // Entry 2 reads bytes 8, 9 and 10 as red, green and blue, and the fourth byte of
                // each group is skipped.
                Color(
                    bytes[it shl 2].toInt() and 0xFF,
                    bytes[(it shl 2) + 1].toInt() and 0xFF,
                    bytes[(it shl 2) + 2].toInt() and 0xFF,
                )
            }
        }.getOrNull()
    }
}
