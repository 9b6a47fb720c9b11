/*
 * Holds one HTTP reply's status, headers and raw body, with case-insensitive header lookup and
 * on-demand text decoding.
 */
package com.evdevik.routersync.core

class HttpResponse(
    val status: Int,
    private val headers: Map<String, String>,
    val body: ByteArray
) {
    // Case-insensitive lookup; the first matching header wins.
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    /**
     * Decodes the body as UTF-8 again on every read; nothing is cached.
     */
    val text: String
        get() = body.decodeToString()
}
