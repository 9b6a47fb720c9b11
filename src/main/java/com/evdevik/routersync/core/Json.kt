package com.evdevik.routersync.core

import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * A schema-free JSON layer over kotlinx.serialization: decoding yields a [JsonElement]
 * and the accessors below read typed values from it. All lookups are lenient —
 * a missing key or mismatched type yields null, never a throw.
 */
val routerJson = Json { ignoreUnknownKeys = true; isLenient = true }

/**
 * Undecodable bytes or invalid JSON give null rather than throwing.
 */
fun parseJson(bytes: ByteArray): JsonElement? =
    runCatching { routerJson.parseToJsonElement(bytes.decodeToString()) }.getOrNull()

operator fun JsonElement?.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

val JsonElement?.str: String?
    get() {
        val p = this as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        if (p.isString) return p.content
        if (p.booleanOrNull != null) return null // a bool is not a string
        val d = p.content.toDoubleOrNull() ?: return null
        // Whole numbers below 1e15 print without a fraction: 42.0 gives "42", 1.5 gives "1.5", and
        // 1e15 gives "1.0E15".
        return if (floor(d) == d && abs(d) < 1e15) d.toLong().toString() else d.toString()
    }

val JsonElement?.int: Int?
    get() {
        val p = this as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        // A quoted decimal such as "3.9" gives null here, while an unquoted 3.9 below truncates to
        // 3.
        if (p.isString) return p.content.trim().toIntOrNull()
        p.booleanOrNull?.let { return if (it) 1 else 0 }
        return p.content.toDoubleOrNull()?.toInt()
    }

val JsonElement?.bool: Boolean?
    get() {
        val p = this as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        // Matching ignores case; any other string, including "", is false rather than null.
        if (p.isString) return p.content.lowercase() in setOf("1", "true", "yes", "on")
        p.booleanOrNull?.let { return it }
        return p.content.toDoubleOrNull()?.let { it != 0.0 }
    }

val JsonElement?.array: List<JsonElement>? get() = this as? JsonArray

val JsonElement?.obj: JsonObject? get() = this as? JsonObject

val JsonElement?.isNull: Boolean get() = this == null || this is JsonNull
