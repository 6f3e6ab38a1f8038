package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * Calendar-grid wire model: one day with its offers. Calendar-grid logic is
 * the pure [CalendarLogic].
 */
@Serializable
data class CalendarDay(
    val date: String,
    val offers: List<CalendarOfferDay>,
)
