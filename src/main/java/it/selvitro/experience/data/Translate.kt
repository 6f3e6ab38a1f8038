/*
 * Helpers over L10n: a supported-language choice plus lookup and formatting functions used for all
 * on-screen text.
 */
package it.selvitro.experience.data

import java.util.Locale

/**
 * Le cinque lingue supportate; per tutte le altre resta l'italiano.
 */
fun L10n.appLanguage(language: String = Locale.getDefault().language): String {
    val code = language.lowercase()
    // Case is ignored, so "EN" gives "en". Any other code, such as "pt", falls back to "it".
    return if (code in listOf("it", "en", "de", "fr", "es")) code else "it"
}

/** Cerca la traduzione; senza traduzione resta la chiave. */
fun t(key: String): String = L10n.table[key] ?: key

/**
 * Traduce e formatta: il segnaposto `%@` delle chiavi diventa `%s`.
 */
fun tf(key: String, vararg args: Any?): String =
    String.format(Locale.getDefault(), t(key).replace("%@", "%s"), *args)
