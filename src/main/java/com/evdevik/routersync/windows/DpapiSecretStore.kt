package com.evdevik.routersync.windows

import com.evdevik.routersync.core.SecretStore
import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.util.Base64

/** Secrets sealed with Windows DPAPI; on other systems, or when sealing fails, they are kept in memory only. */
class DpapiSecretStore(file: File) : SecretStore {
    private val store = FileKeyValueStore(file)
    private val memory = mutableMapOf<String, String>()

    override fun keys(): Collection<String> = if (isWindows) store.keys() + memory.keys else memory.keys.toList()

    override fun string(key: String): String? {
        // Session-only values that could not be sealed take precedence over the file.
        if (key in memory) return memory[key]
        if (!isWindows) return null
        val sealed = store.getString(key) ?: return null
        // Bad Base64 or data DPAPI cannot unprotect reads as null instead of throwing.
        return runCatching {
            String(Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(sealed)), Charsets.UTF_8)
        }.getOrNull()
    }

    override fun set(key: String, value: String?) {
        // Drop any session value so it cannot shadow the new stored state.
        memory.remove(key)
        if (!isWindows) {
            if (value == null) return
            memory[key] = value
            return
        }
        val sealed = value?.let {
            runCatching {
                Base64.getEncoder().encodeToString(Crypt32Util.cryptProtectData(it.toByteArray(Charsets.UTF_8)))
            }.getOrNull()
        }
        // A null here deletes the entry, so a failed seal never leaves an older value readable.
        store.putString(key, sealed)
        // Values that could not be sealed stay available for this session only.
        if (value != null && sealed == null) {
            memory[key] = value
        }
    }
}
