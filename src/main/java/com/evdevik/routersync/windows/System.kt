package com.evdevik.routersync.windows

import java.io.File

/**
 * Matched by prefix, so every Windows release name gives true.
 */
internal val isWindows = System.getProperty("os.name").startsWith("Windows")

/** %APPDATA%\RouterSync, o ~/.config/RouterSync se APPDATA manca; la crea se serve. */
internal val appDataDir: File by lazy {
    val base = System.getenv("APPDATA")?.let { File(it) }
        ?: File(System.getProperty("user.home"), ".config")
    File(base, "RouterSync").also { it.mkdirs() }
}
