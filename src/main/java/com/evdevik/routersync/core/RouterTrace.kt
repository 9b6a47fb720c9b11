package com.evdevik.routersync.core

import java.net.URLDecoder
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A bounded, rolling record of the client's exchanges with the router,
 * redacted when it is turned into a report.
 */
class RouterTrace private constructor(private val limit: Int) {

    private val entries = ArrayDeque<Entry>()

    constructor() : this(80)

    /**
     * Appends one line describing a request.
     *
     * @param atMillis Defaulted to the current time.
     */
    @Synchronized
    fun record(line: String, atMillis: Long = System.currentTimeMillis()) {
        entries.addLast(Entry(atMillis, line))
        // At most limit entries (80 by default) are kept, and the oldest go first.
        while (entries.size > limit) {
            entries.removeFirst()
        }
    }

    /** The recorded exchanges as a shareable report, oldest first. */
    fun report(header: List<String>): String {
        // Copies under the lock so formatting runs outside it while record keeps appending.
        val snapshot = synchronized(this) { entries.toList() }
        val start = snapshot.firstOrNull()?.atMillis ?: 0L
        val lines = snapshot.map { entry ->
            String.format(Locale.ROOT, "+%.1fs ", (entry.atMillis - start) / 1000.0) + entry.line
        }
        val all = listOf("RouterSync router report") + header + listOf("") +
            (if (lines.isEmpty()) listOf("No exchanges with the router yet.") else lines)
        return all.joinToString("\n")
    }

    private class Entry(val atMillis: Long, val line: String)

    companion object {
        /** The app-wide shared instance. */
        val shared: RouterTrace = RouterTrace()

        /** Words that mark a value as sensitive, matched against field names. */
        private val secretParts = listOf(
            "pass", "psk", "key", "token", "secret", "sid",
            "session", "hash", "authorization", "nonce", "cookie", "salt"
        )

        private val sessionId = Regex("(?i)\\b[0-9a-f]{32}\\b")
        private val space = Regex("\\s+")

        private val compact = Json { prettyPrint = false }

        /** Field names carrying credentials must never leave the device through a report. */
        private fun isSecret(name: String): Boolean {
            // "ssid" is taken out first, because it contains "sid", which would otherwise mask every
            // network name; the rest of the name still counts, so "ssid_key" stays secret.
            val key = name.lowercase().replace("ssid", "")
            return secretParts.any { key.contains(it) }
        }

        /** Strips credentials and ids from text before it is shared. */
        fun redact(text: String, limit: Int = 500): String {
            val json = runCatching { routerJson.parseToJsonElement(text) }.getOrNull()
            val redacted = when (json) {
                is JsonObject, is JsonArray -> compact.encodeToString(JsonElement.serializer(), redactJson(json))
                else -> if ('=' in text && ' ' !in text && '\n' !in text) {
                    // A form body: values of secret fields are masked.
                    text.split('&').joinToString("&") { redactPair(it) }
                } else {
                    text
                }
            }
            // A bare session id nested somewhere odd.
            val masked = redacted.replace(sessionId, "<session>").replace(space, " ")
            // For example, 600 chars become the first 500 plus an ellipsis, 501 in all.
            return if (masked.length > limit) masked.take(limit) + "\u2026" else masked
        }

        private fun redactJson(element: JsonElement): JsonElement = when (element) {
            is JsonObject -> {
                val clean = element.mapValues { (k, v) ->
                    if (isSecret(k) && v !is JsonObject && v !is JsonArray) {
                        JsonPrimitive("\u2022\u2022\u2022")
                    } else {
                        redactJson(v)
                    }
                }.toMutableMap()
                // UCI set: the value belongs to an option named by a sibling field.
                val name = (element["option"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                // Only a string option name counts. The value is masked whatever its type, e.g.
                // {"option":"key","value":"x"}.
                if (name != null && isSecret(name) && element["value"] != null) {
                    clean["value"] = JsonPrimitive("\u2022\u2022\u2022")
                }
                // Sorted keys give the same output for the same fields in any order.
                JsonObject(clean.toSortedMap())
            }
            is JsonArray -> JsonArray(element.map(::redactJson))
            else -> element
        }

        private fun redactPair(pair: String): CharSequence {
            val idx = pair.indexOf('=')
            if (idx < 0) return pair
            val name = pair.substring(0, idx)
            val decoded = runCatching { URLDecoder.decode(name, "UTF-8") }.getOrDefault(name)
            // Matching uses the decoded name, so "%70sk" is caught as "psk". The name stays in its
            // raw form, and a failed decode matches the raw name.
            return if (isSecret(decoded)) "$name=\u2022\u2022\u2022" else pair
        }
    }
}
