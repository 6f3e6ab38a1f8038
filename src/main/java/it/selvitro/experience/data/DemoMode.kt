/*
 * Switches the app between its normal data source and an in-memory DemoBackend built from bundled
 * assets. Entering stores the backend before raising the active flag, then bumps DataRefresh so
 * observers reload; exiting clears both and bumps again.
 *
 * Converts between kotlinx.serialization JSON trees and plain Kotlin maps, lists and scalars, so demo data can
 * be handled as mutable collections and written back as JSON. It also provides a lenient numeric
 * read and a fixed explanation text. toAny and toJson are near inverses: objects and maps pair up,
 * arrays and lists pair up, and scalars map to JSON primitives.
 */
package it.selvitro.experience.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Centralised Demo Mode flag. The flag lives in process memory only.
 */
object DemoMode {
    const val EMAIL = "demo@example.com"

    /** The fake backend behind demo mode — set on [enter] and cleared on [exit]. */
    @Volatile
    var backend: DemoBackend? = null
        /**
         * Only enter and exit can change the backend, so it stays tied to the active flag.
         */
        private set

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    fun isActive(): Boolean = _active.value

    /** Turn demo mode on with the bundled fixtures (`assets/demo/`). */
    fun enter(context: Context) {
        // The whole fixture file is read into memory first; if the asset cannot be opened, the
        // exception propagates and demo mode stays off.
        val raw = context.assets.open("demo/demo-data.json").bufferedReader().use { it.readText() }
        enter(DemoBackend(raw, "file:///android_asset/demo/", File(context.cacheDir, "demo-media")))
    }

    /** Turn demo mode on with an explicit backend. */
    fun enter(backend: DemoBackend) {
        // The backend is assigned before the flag flips, so anything reacting to active already
        // finds it set.
        this.backend = backend
        _active.value = true
        DataRefresh.bump()   // signal that the data source changed
    }

    /** Turn demo mode off. */
    fun exit() {
        // This guard turns repeat exit calls into no-ops, so they trigger no extra refresh.
        if (!_active.value) return
        _active.value = false
        backend = null
        DataRefresh.bump()
    }
}

// --- small dynamic-JSON helpers (kotlinx.serialization) ---------------------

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

/** The same read, for callers that pass the value as an argument. */
@JvmName("numOf")
internal fun num(v: Any?): Double = v.num()

/**
 * Returns fixed Italian text, passed through t, that contrasts direct booking switched on with
 * switched off.
 */
internal fun demoDirectExplanation(): String = t(
    "Se attivi la prenotazione diretta, i clienti e le strutture partner possono " +
        "prenotare e pagare subito le tue esperienze nei posti liberi, senza chiederti " +
        "conferma. Se resta spenta, ogni richiesta arriva a te e confermi tu.",
)
