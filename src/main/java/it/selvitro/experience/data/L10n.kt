/*
 * Loads the in-memory translation table that t and tf read. The table is filled from one language
 * section of the bundled JSON asset.
 */
package it.selvitro.experience.data

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Locale

/**
 * Le traduzioni dell'app, lette dall'asset `l10n.json`.
 * Manca una chiave? Si mostra la chiave stessa, che e' il testo italiano.
 */
object L10n {
    /**
     * Replaced whole by load rather than changed in place, so readers on other threads see either
     * the old map or the new one.
     */
    @Volatile
    var table: Map<String, String> = emptyMap()

    /** Carica la lingua voluta dall'asset; in caso di errore la tabella resta vuota. */
    fun load(context: Context, language: String = Locale.getDefault().language) {
        // A missing asset, bad JSON, an absent language or a non-string value all leave an empty
        // table, and t then returns the Italian keys.
        table = runCatching {
            val raw = context.assets.open("l10n.json").bufferedReader().use { it.readText() }
            parse(raw, language)
        }.getOrDefault(emptyMap())
    }

    /** Estrae la lingua voluta dal dizionario. Pura: funziona senza telefono. */
    fun parse(raw: String, language: String): Map<String, String> {
        val langs = Json.parseToJsonElement(raw).jsonObject
        // The root object is keyed by language code. Each value must be a JSON primitive,
        // otherwise jsonPrimitive throws to the caller.
        val chosen = langs[language] as? JsonObject ?: return emptyMap()
        return chosen.mapValues { it.value.jsonPrimitive.content }
    }
}
