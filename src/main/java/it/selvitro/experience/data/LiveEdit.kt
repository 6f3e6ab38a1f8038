/*
 * Builds the partial update for editing an already published experience and checks that the edit
 * does not newly break a review rule. changes compares both drafts rendered the same way, while
 * regressions compares the ReviewRules results of the original and the edited draft.
 */
package it.selvitro.experience.data

import kotlinx.serialization.json.JsonObject

/**
 * Il ramo «modifica in diretta» della scheda, in due funzioni pure.
 *
 * Da un'esperienza gia' pubblicata non si manda la bozza intera: si mandano
 * solo i campi cambiati rispetto all'originale, tranne quelli in [excludedKeys].
 * E prima di salvare si controlla che la modifica non sia un passo indietro.
 */
object LiveEdit {

    /** Cosa e' cambiato, pronto per il PATCH. */
    fun changes(original: ExperienceDraft, draft: ExperienceDraft): JsonObject {
        val before = original.body(null, true).toJson()
        val after = draft.body(null, true).toJson()
        // Only keys present in the new body can appear. A key counts when it is not in
        // excludedKeys and its value differs from the original or was absent there.
        return JsonObject(after.filter { (key, value) -> key !in excludedKeys && before[key] != value })
    }

    /**
     * Cio che e' passato dall'ok al blocco, colpa di questa modifica. Un campo che
     * era cattivo nella bozza iniziale non e' un regresso: bisogna poterlo migliorare.
     */
    fun regressions(
        original: ExperienceDraft,
        draft: ExperienceDraft,
        siblings: List<Experience>,
    ): List<ReviewCheck> {
        // Keys of the checks that passed on the original draft.
        val passedBefore = ReviewRules.checks(original, siblings)
            .filter { it.ok }
            .map { it.key }
            .toSet()
        // For example, if the title passed before and fails now, it is returned. If the images
        // failed before and still fail, they are not.
        return ReviewRules.checks(draft, siblings)
            .filter { !it.ok && it.key in passedBefore }
    }

    /**
     * Il passo della scheda in cui si corregge un controllo; `null` per i
     * controlli che non hanno un passo.
     */
    fun step(key: String): Int? = when (key) {
        "title", "titleCaps", "category", "durationMinutes", "meetingPoint", "maxParticipants", "languages",
        -> 0
        "shortDescription", "description", "duplicate" -> 1
        "mealsIncluded" -> 3
        "steps", "highlights" -> 2
        "included", "excluded", "cancellationPolicy",
        -> 3
        "faq" -> 4
        "images", "imageAlts" -> 5
        else -> null
    }

    /** Le chiavi che non si mandano in una modifica in diretta. */
    val excludedKeys: Set<String> = setOf("netAdult", "netGroup", "bookingMode", "submit", "sourceLocale")
}
