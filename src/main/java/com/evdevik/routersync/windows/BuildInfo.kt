package com.evdevik.routersync.windows

import java.util.Properties

/**
 * Identity of this installation, read from `build.properties`.
 */
object BuildInfo {
    /**
     * The resource is read once, on first use. A missing file or failed load leaves the properties
     * empty, so build reads 0 and version reads "1.1.0".
     */
    private val properties: Properties by lazy {
        Properties().also { props ->
            BuildInfo::class.java.classLoader.getResourceAsStream("build.properties")?.use { input ->
                runCatching { props.load(input) }
            }
        }
    }

    /** The installed build number. Zero if it cannot be read. */
    val build: Int
        get() = properties.getProperty("build")?.trim()?.toIntOrNull() ?: 0

    /** The version shown to the user. */
    val version: String
        get() = properties.getProperty("version")?.trim() ?: "1.1.0"
}
