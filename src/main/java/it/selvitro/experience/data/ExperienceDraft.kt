/*
 * Keeps an experience's editable fields as text, checks them and converts them to and from the
 * server model. The companion's of builds a draft from an existing Experience. toSaved and
 * fromSaved store it locally through bkJson. problems lists the messages that block submission,
 * and body turns the text fields into typed values for an ExperienceBody. Numbers stay strings
 * until body parses them, so unparsable input there becomes null instead of throwing.
 */
package it.selvitro.experience.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.Serializable

/**
 * Bozza di un'esperienza, salvata sul dispositivo come JSON e convertita
 * nel corpo della richiesta al momento dell'invio.
 */
@Serializable
data class ExperienceDraft(
    val title: String = "",
    val description: String = "",
    val category: ExperienceCategory = ExperienceCategory.GuidedTours,
    /** Durata in minuti, come testo. */
    val duration: String = "",
    /** Codici delle lingue in cui si svolge l'esperienza. */
    val languages: Set<String> = setOf("it", "en"),
    val meetingPoint: String = "",
    val sharedEnabled: Boolean = false,
    /** Netto a persona, come testo. */
    val sharedNet: String = "",
    val seats: String = "",
    val privateEnabled: Boolean = true,
    /** Netto del gruppo, come testo. */
    val privateNet: String = "",
    val maxGroup: String = "",
    val images: List<String> = emptyList(),
    /** Capienza totale; se vuota si usa seats o maxGroup. */
    val maxPersons: String = "",
    val shortDescription: String = "",
    val highlights: List<String> = emptyList(),
    val steps: List<ExperienceStep> = emptyList(),
    val faq: List<ExperienceFAQ> = emptyList(),
    /** Immagine → testo alternativo. */
    val imageAlts: Map<String, String> = emptyMap(),
    val included: List<String> = emptyList(),
    val excluded: List<String> = listOf(t("Pasti e degustazioni, da pagare sul posto")),
    /** Lingua in cui è scritta la bozza. */
    val sourceLocale: String = deviceLocale(),
    val cancellationPolicy: String? = null,
    val groupTiers: List<PrivateTier> = emptyList(),
) {
    /**
     * The counterpart of fromSaved; both use the same bkJson instance, so a saved draft decodes
     * back to an equal draft.
     */
    fun toSaved(): String = bkJson.encodeToString(this)

    /** Cosa manca ancora; vuoto se la bozza è completa. */
    fun problems(): List<String> = buildList {
        // Each check adds at most one localized message; the order of the checks is the order the
        // user sees.
        if (title.trim().length < 5) add(t("Scrivi un titolo di almeno 5 caratteri."))
        if (description.trim().length < MIN_DESCRIPTION) add(tf("Scrivi una descrizione di almeno %d caratteri.", MIN_DESCRIPTION))
        // Text that is not a number counts as 0, so "abc" and "10" both fail the 15-minute
        // minimum.
        if ((duration.toIntOrNull() ?: 0) < 15) add(t("Indica la durata in minuti."))
        if (languages.isEmpty()) add(t("Scegli almeno una lingua."))
        if (meetingPoint.isBlank()) add(t("Indica il punto d'incontro."))
        if (!sharedEnabled && !privateEnabled) add(t("Attiva condivisa o privata."))
        if (sharedEnabled) {
            // A price that Money.parse rejects counts as 0.0 and is reported as missing.
            if ((Money.parse(sharedNet) ?: 0.0) <= 0.0) add(t("Indica il netto a persona."))
            if ((seats.toIntOrNull() ?: 0) < 1) add(t("Indica i posti."))
        }
        if (privateEnabled) {
            if ((Money.parse(privateNet) ?: 0.0) <= 0.0) add(t("Indica il netto del gruppo."))
            // With shared booking on, body takes capacity from seats, so maxGroup is required only
            // for a private-only draft.
            if ((maxGroup.toIntOrNull() ?: 0) < 1 && !sharedEnabled) add(t("Indica quante persone al massimo."))
        }
    }

    /**
     * submit is passed on unchanged, and images are left out unless includeImages is set.
     * Languages follow the order of LANGUAGE_CHOICES, and codes missing from it are dropped.
     * Capacity prefers maxPersons, then seats or maxGroup. bookingMode is "shared" only when
     * private is off and there are no group tiers or shared is on. For example, private off,
     * shared off and one tier gives "private". Alt texts are kept only for images still in the
     * list and only when they are not blank.
     */
    fun body(submit: Boolean?, includeImages: Boolean) = ExperienceBody(
        title = title.trim(),
        description = description.trim(),
        category = category.raw,
        durationMinutes = duration.toIntOrNull(),
        languages = LANGUAGE_CHOICES.map { it.first }.filter { it in languages },
        meetingPoint = meetingPoint.trim(),
        maxParticipants = maxPersons.toIntOrNull() ?: (if (sharedEnabled) seats else maxGroup).toIntOrNull(),
        bookingMode = if (!privateEnabled && (groupTiers.isEmpty() || sharedEnabled)) "shared" else "private",
        netAdult = if (sharedEnabled) Money.parse(sharedNet) else null,
        netGroup = if (privateEnabled) Money.parse(privateNet) else null,
        images = images.takeIf { includeImages },
        shortDescription = shortDescription.trim(),
        highlights = highlights.clean(),
        steps = steps.filter { it.title.isNotBlank() },
        faq = faq.filter { it.q.isNotBlank() && it.a.isNotBlank() },
        imageAlts = imageAlts.filterKeys { it in images }.filterValues { it.isNotBlank() },
        included = included.clean(),
        excluded = excluded.clean(),
        sourceLocale = sourceLocale,
        cancellationPolicy = cancellationPolicy,
        submit = submit,
    )

    /**
     * Trims each entry and drops the ones that end up empty, so entries made only of spaces are
     * not sent.
     */
    private fun List<String>.clean() =
        map { it.trim() }.filter { it.isNotEmpty() }

    companion object {
        /**
         * Also used to build the description message in problems.
         */
        const val MIN_DESCRIPTION = 80

        /**
         * Read only by photoNotice; problems does not count photos.
         */
        const val MIN_PHOTOS = 5

        /**
         * Throws if raw is not valid JSON for this class.
         */
        fun fromSaved(raw: String): ExperienceDraft = bkJson.decodeFromString(raw)

        /** Avviso se le foto sono meno di MIN_PHOTOS, altrimenti null. */
        fun photoNotice(count: Int): String? =
            if (count >= MIN_PHOTOS) null
            else tf(
                "Servono almeno %d foto prima della pubblicazione: ora ne hai %d.",
                MIN_PHOTOS,
                count,
            )

        /**
         * The one maxParticipants value fills seats, maxGroup and maxPersons. Each booking mode is
         * turned on only when its net price is positive. An unknown category falls back to
         * GuidedTours, and a missing sourceLocale falls back to the device locale.
         */
        fun of(e: Experience) = ExperienceDraft(
            title = e.title,
            description = e.description,
            category = ExperienceCategory.of(e.category) ?: ExperienceCategory.GuidedTours,
            duration = e.durationMinutes?.toString().orEmpty(),
            languages = e.languages.toSet(),
            meetingPoint = e.meetingPoint.orEmpty(),
            sharedEnabled = (e.netAdult ?: 0.0) > 0,
            sharedNet = Money.field(e.netAdult),
            seats = e.maxParticipants?.toString().orEmpty(),
            privateEnabled = (e.netGroup ?: 0.0) > 0,
            privateNet = Money.field(e.netGroup),
            maxGroup = e.maxParticipants?.toString().orEmpty(),
            maxPersons = e.maxParticipants?.toString().orEmpty(),
            images = e.images,
            shortDescription = e.shortDescription.orEmpty(),
            highlights = e.highlights.orEmpty(),
            steps = e.steps.orEmpty(),
            faq = e.faq.orEmpty(),
            imageAlts = e.imageAlts.orEmpty(),
            included = e.included.orEmpty(),
            excluded = e.excluded.orEmpty(),
            sourceLocale = e.sourceLocale ?: deviceLocale(),
            cancellationPolicy = e.cancellationPolicy,
            groupTiers = e.groupTiers.orEmpty(),
        )
    }

}
