/*
 * Holds one calendar booking together with its date and title strings.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.CalendarBooking

data class DayBookingRow(
    val date: String,
    val title: String,
    val booking: CalendarBooking,
)
