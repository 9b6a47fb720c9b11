package com.evdevik.routersync.windows

import com.sun.jna.Pointer

// Reads a DOT11_SSID: a 4-byte length followed by up to 32 bytes of SSID
fun ssidAt(memory: Pointer, offset: Long): String {
    // Clamping to 0..32 keeps a bad length from reading past the 32-byte SSID field.
    val length = memory.getInt(offset).coerceIn(0, 32)
    return memory.getByteArray(offset + 4, length).toString(Charsets.UTF_8)
}

// List header is 8 bytes; each entry is 628 bytes with the SSID after a 512-byte profile name
fun availableNetworkSSID(list: Pointer, index: Int): String = ssidAt(list, 8L + index * 628L + 512L)
