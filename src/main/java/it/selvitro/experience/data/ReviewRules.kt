/*
 * Scores an experience draft against a fixed quality checklist and turns failing items into short
 * report labels. checks reads the draft body once and derives counts and flags from it. It also
 * compares normalized texts with sibling experiences to find duplicates. It returns one
 * ReviewCheck per rule, each with a pass flag, a have value and a need value. shortLabel and
 * missingLine turn those values into report text.
 */
package it.selvitro.experience.data

/** Checklist di revisione qualità di una scheda esperienza. */

object ReviewRules {
    /**
     * Title and short description lengths are inclusive character ranges, while the remaining
     * constants are minimum counts.
     */
    const val TITLE_MIN: Int = 30
    const val TITLE_MAX: Int = 70
    const val META_MIN: Int = 140
    const val META_MAX: Int = 160
    const val DESCRIPTION_WORDS: Int = 150
    const val PHOTOS: Int = 5
    const val STEPS: Int = 3
    const val HIGHLIGHTS: Int = 4
    const val FAQ: Int = 3

    /**
     * Empty pieces from leading whitespace are dropped, so "" gives 0 and "  due parole " gives 2.
     */
    fun words(text: String): Int = text.split(Regex("\\s+")).count { it.isNotEmpty() }

    fun isAllCaps(s: String): Boolean {
        // The string needs at least one letter and no lowercase: "ROMA 2024" passes, while "Roma"
        // and "123" do not.
        val letters = s.filter { it.isLetter() }
        return letters.isNotEmpty() && s == s.uppercase() && s != s.lowercase()
    }

    /**
     * Null becomes empty, and whitespace runs collapse, so " Tour  Roma" equals "tour roma".
     */
    private fun norm(s: String?): String = (s ?: "").lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

    private val meal = Regex("\\b(pranzo|cena|pasto|pasti|degustazion\\w*|lunch|dinner|meals?|tasting\\w*|mittagessen|abendessen|mahlzeit\\w*|verkostung\\w*|déjeuner|dejeuner|dîner|diner|repas|dégustation\\w*|almuerzo|comidas?|degustaci\\w*)\\b", RegexOption.IGNORE_CASE)

    /** Vero se la stringa annuncia un pasto (pranzo/cena/pasto/degustazione, IT/EN/DE/FR/ES). */
    fun mentionsMeal(s: String): Boolean = meal.containsMatchIn(s)

    /**
     * Checklist di revisione. `siblings` = altre esperienze con cui confrontare i testi per trovare duplicati.
     */
    fun checks(d: ExperienceDraft, siblings: List<Experience>): List<ReviewCheck> {
        val c = d.body(true, true)
        val title = c.title
        val shortDescription = c.shortDescription ?: ""
        val imageAlt = c.imageAlts ?: emptyMap()
        // Counts the draft images that have a non-null alt text, looked up by the image itself.
        val altcoverage = d.images.count { imageAlt[it] != null }

        // Duplicati: descrizione, titolo o descrizione breve identici a un'altra esperienza
        val dup = siblings.any { s ->
            val sameDescription = norm(s.description).isNotEmpty() && norm(s.description) == norm(c.description)
            // Empty texts never match: for the title and description the sibling's text must be
            // non-empty, and for the short description the draft's.
            val sameTitle = norm(s.title).isNotEmpty() && norm(s.title) == norm(title)
            val sameShort = shortDescription.isNotEmpty() && norm(s.shortDescription) == norm(shortDescription)
            sameDescription || sameTitle || sameShort
        }
        val netAdult = c.netAdult ?: 0.0
        val netGroup = c.netGroup ?: 0.0
        // Passes with a positive adult or group net price, or with any group tier.
        val netHave = (netAdult > 0) ||
            (netGroup > 0) || d.groupTiers.isNotEmpty()
        val included = c.included ?: emptyList()
        val excluded = c.excluded ?: emptyList()
        // Le esperienze di cucina possono includere pasti
        val mealsIncluded = (d.category == ExperienceCategory.Cooking) || included.none { mentionsMeal(it) }
        val steps = c.steps?.size ?: 0
        val highlights = c.highlights?.size ?: 0
        val faq = c.faq?.size ?: 0

        // The have value is not always a count: durationMinutes reports 1 whenever it is set, even
        // as 0 and failing. A 75-character title fails with have 75 and need 30.
        return listOf(
            ReviewCheck("title", title.length in TITLE_MIN..TITLE_MAX, title.length, TITLE_MIN),
            ReviewCheck("titleCaps", !isAllCaps(title), if (!isAllCaps(title)) 1 else 0, 1),
            ReviewCheck("category", true, 1, 1),
            ReviewCheck("meetingPoint", c.meetingPoint.isNotEmpty(), if (c.meetingPoint.isNotEmpty()) 1 else 0, 1),
            ReviewCheck("durationMinutes", (c.durationMinutes ?: 0) > 0, if (c.durationMinutes == null) 0 else 1, 1),
            ReviewCheck("languages", c.languages.isNotEmpty(), c.languages.size, 1),
            ReviewCheck("maxParticipants", (c.maxParticipants ?: 0) > 0, if (c.maxParticipants == null) 0 else 1, 1),
            ReviewCheck("netAdult", netHave, if (netHave) 1 else 0, 1),
            ReviewCheck("shortDescription", shortDescription.length in META_MIN..META_MAX, shortDescription.length, META_MIN),
            ReviewCheck("description", words(c.description) >= DESCRIPTION_WORDS, words(c.description), DESCRIPTION_WORDS),
            ReviewCheck("steps", steps >= STEPS, steps, STEPS),
            ReviewCheck("highlights", highlights >= HIGHLIGHTS, highlights, HIGHLIGHTS),
            ReviewCheck("included", included.isNotEmpty(), included.size, 1),
            ReviewCheck("excluded", excluded.isNotEmpty(), excluded.size, 1),
            ReviewCheck("mealsIncluded", mealsIncluded, if (mealsIncluded) 1 else 0, 1),
            ReviewCheck("faq", faq >= FAQ, faq, FAQ),
            ReviewCheck("images", d.images.size >= PHOTOS, d.images.size, PHOTOS),
            ReviewCheck("imageAlts", d.images.isNotEmpty() && altcoverage == d.images.size, altcoverage, maxOf(d.images.size, PHOTOS)),
            ReviewCheck("cancellationPolicy", d.cancellationPolicy != null, if (d.cancellationPolicy == null) 0 else 1, 1),
            ReviewCheck("duplicate", !dup, if (!dup) 1 else 0, 1),
        )
    }

    /** Nome voce corto per le righe di report. `have`/`need` danno quanto manca per le voci numeriche. */
    fun shortLabel(key: String, have: Int, need: Int): String {
        // A 120-word description leaves 30 for its label. With nothing left, FAQ shows plain
        // "FAQ", and unknown keys return unchanged.
        val left = maxOf(need - have, 0)
        return when (key) {
            "title" -> t("titolo")
            "titleCaps" -> t("titolo non maiuscolo")
            "category" -> t("tipologia")
            "meetingPoint" -> t("punto d'incontro")
            "durationMinutes" -> t("durata")
            "languages" -> t("lingue")
            "maxParticipants" -> t("massimo persone")
            "netAdult" -> t("netti")
            "shortDescription" -> t("descrizione breve")
            "description" -> tf("%d parole di descrizione", left)
            "steps" -> tf("%d tappe", left)
            "highlights" -> tf("%d punti forti", left)
            "included" -> t("incluso")
            "excluded" -> t("escluso")
            "mealsIncluded" -> t("pasti da togliere dall'incluso")
            "faq" -> if (left > 0) tf("%d FAQ", left) else "FAQ"
            "images" -> tf("%d foto", left)
            "imageAlts" -> t("testi delle foto")
            "cancellationPolicy" -> t("annullamento")
            "duplicate" -> t("testo uguale a un'altra scheda")
            else -> key
        }
    }

    /** Voci mancanti su una riga, separate da virgola. */
    fun missingLine(items: List<CompletenessItem>): String =
        items.joinToString(", ") { shortLabel(it.key, it.have, it.need) }
}
