/*
 * Keeps string pairs in a properties file that is loaded once at construction and rewritten in
 * full on every put. All access is synchronized on the instance, so reads never interleave with
 * the write-then-replace sequence.
 */
package com.evdevik.routersync.windows

import com.evdevik.routersync.core.KeyValueStore
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

/** Small properties file, rewritten atomically through a temporary file. */
class FileKeyValueStore(private val file: File) : KeyValueStore {
    private val properties = Properties()

    init {
        // An unreadable or malformed file is ignored, and the store starts empty.
        if (file.isFile) runCatching { file.inputStream().use(properties::load) }
    }

    @Synchronized fun keys(): Collection<String> = properties.stringPropertyNames().toList()

    @Synchronized override fun getString(key: String): String? = properties.getProperty(key)

    @Synchronized override fun putString(key: String, value: String?) {
        // The in-memory change stays even if the write below fails.
        if (value == null) properties.remove(key) else properties.setProperty(key, value)
        val tmp = File(file.parentFile, file.name + ".tmp")
        try {
            tmp.outputStream().use { output ->
                properties.store(output, "RouterSync")
                // Forcing the bytes to disk before the move keeps a crash from replacing the file
                // with an incomplete copy.
                output.fd.sync()
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: IOException) {
            tmp.delete()
        }
    }
}
