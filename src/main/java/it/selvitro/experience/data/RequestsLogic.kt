/*
 * Holds pure request logic: it filters requests by state, builds an HH:MM countdown and an urgency
 * flag from an ISO offset timestamp, and picks upcoming confirmed departures. Countdown and
 * urgency both parse through instant, so a null or unparsable respondBy yields null or false.
 */
package it.selvitro.experience.data

import java.time.Instant
import java.time.OffsetDateTime

/**
 * Logica pura di filtri e countdown delle richieste. Nessuna dipendenza Android.
 */
object RequestsLogic {
    /** Soglia in ore sotto la quale una richiesta è urgente. */
    const val URGENT_HOURS = 10.0

    /** Filtra per stato; la tab "Gare" non ha richieste. */
    fun filter(all: List<ExperienceRequest>, by: RequestFilter): List<ExperienceRequest> =
        all.filter {
            when (by) {
                RequestFilter.Open -> it.state == RequestState.Open
                RequestFilter.Awaiting -> it.state == RequestState.AwaitingDeposit
                RequestFilter.Confirmed -> it.state == RequestState.Confirmed
                // The Gare tab matches no request, so filtering by it always returns an empty
                // list.
                RequestFilter.Gare -> false
            }
        }

    /**
     * A string without an offset, or any bad text, becomes null instead of throwing.
     */
    fun instant(iso: String?): Instant? =
        iso?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

    /** Countdown HH:MM da `respondBy`; null se assente o non valido. */
    fun countdown(respondBy: String?, now: Instant): String? {
        val by = instant(respondBy) ?: return null
        // Seconds truncate and past deadlines clamp to zero; 3725 s ahead gives 62 minutes,
        // "01:02". Hours are not capped, so 100 hours shows "100:00".
        val minutes = maxOf(0L, (by.epochSecond - now.epochSecond) / 60)
        return "%02d:%02d".format(minutes / 60, minutes % 60)
    }

    /** `respondBy` entro [URGENT_HOURS] dall'ora attuale. */
    fun isUrgent(respondBy: String?, now: Instant): Boolean {
        val by = instant(respondBy) ?: return false
        // The comparison is strict, so exactly 36000 s ahead is not urgent, while a past deadline
        // is.
        return by.epochSecond - now.epochSecond < URGENT_HOURS * 3600
    }

    /** Prossime partenze (al più [limit]) tra le confermate, ordinate per data, se non già in vista. */
    fun upcoming(
        all: List<ExperienceRequest>,
        excluding: RequestFilter,
        limit: Int = 3,
    ): List<ExperienceRequest> {
        if (excluding == RequestFilter.Confirmed || excluding == RequestFilter.Gare) return emptyList()
        // Dates sort as strings, so requests without a date come first.
        return filter(all, RequestFilter.Confirmed).sortedBy { it.date.orEmpty() }.take(limit)
    }

    /** Iniziali del cliente: "Anna Bianchi" → "AB"; "?" se non ce ne sono. */
    fun initials(name: String?): String =
        (name ?: "").split(" ").filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.first().toString() }.uppercase().ifEmpty { "?" }
}
