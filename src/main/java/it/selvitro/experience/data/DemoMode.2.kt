/*
 * Converts between kotlinx-json trees and plain Kotlin maps, lists and scalars, so demo data can
 * be handled as mutable collections and written back as JSON. It also provides a lenient numeric
 * read and a fixed explanation text. toAny and toJson are near inverses: objects and maps pair up,
 * arrays and lists pair up, and scalars map to JSON primitives.
 */
package it.selvitro.experience.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

// --- small dynamic-JSON helpers (kotlinx-json) ------------------------------

internal fun JsonElement.toAny(): Any? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> if (isString) content else (booleanOrNull ?: longOrNull ?: doubleOrNull ?: content)
    is JsonObject -> entries.associate { it.key to it.value.toAny() }.toMutableMap()
    is JsonArray -> map { it.toAny() }.toMutableList()
}

/**
 * Map keys are stringified with toString(), and any unsupported value becomes a string primitive,
 * so the result is always valid JSON even when the input types are not.
 */
internal fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJson() })
    is List<*> -> JsonArray(map { it.toJson() })
    else -> JsonPrimitive(this.toString())
}

/**
 * Returns 0.0 for null, for a missing value and for any non-Number, including numeric strings such
 * as "5".
 */
internal fun Any?.num(): Double = (this as? Number)?.toDouble() ?: 0.0

/**
 * Returns fixed Italian text, passed through t, that contrasts direct booking switched on with
 * switched off.
 */
internal fun demoDirectExplanation(): String = t(
    "Se attivi la prenotazione diretta, i clienti e le strutture partner possono " +
        "prenotare e pagare subito le tue esperienze nei posti liberi, senza chiederti " +
        "conferma. Se resta spenta, ogni richiesta arriva a te e confermi tu.",
)
