package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/** Raccolta di un'offerta nel calendario di un giorno: slot, prenotazioni ed esterni. */
@Serializable
data class CalendarOfferDay(
    val offerId: String,
    val title: String,
    val status: String,
    val slots: List<CalendarSlot>,
    val bookings: List<CalendarBooking>,
    val externals: List<CalendarExternal> = emptyList(),
) {
    /** Esiste almeno uno slot chiuso. */
    val isClosed: Boolean get() = slots.any { it.closed }

    /** Esiste almeno uno slot configurato. */
    val isConfigured: Boolean get() = slots.any { it.configured }
}
