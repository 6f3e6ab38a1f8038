/*
 * Derives calendar view data from CalendarDay lists with no side effects: the 42-day grid for a
 * month, each day's status tone, and a slot's remaining seats.
 */
package it.selvitro.experience.data

import java.time.LocalDate

/**
 * Pure calendar-grid helpers.
 */
object CalendarLogic {
    /**
     * The 42-day (6 week x 7) month grid as "yyyy-MM-dd", Monday-first, starting at
     * the Monday on-or-before the 1st. Leading/trailing days spill into the adjacent
     * month. Empty for a malformed month.
     */
    fun gridDays(month: String): List<String> {
        val first = Dates.parse("$month-01") ?: return emptyList()
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so a 1st falling on Thursday (4)
        // steps back 3 days, while a Monday 1st stays put.
        val monday = first.minusDays((first.dayOfWeek.value - 1).toLong())
        // Six weeks always cover the month, since at most 6 leading days plus 31 days fit in 42.
        return (0L until 42L).map { monday.plusDays(it).toString() }
    }

    /**
     * A day's dot. Precedence: bookings beat everything; every offer closed
     * -> Closed; any offer configured -> Open; else None.
     */
    fun tone(day: CalendarDay?): DayTone = when {
        day == null -> DayTone.None
        // Order matters: a day with bookings shows Bookings even when all its offers are closed.
        day.offers.any { it.bookings.isNotEmpty() } -> DayTone.Bookings
        // The isNotEmpty guard is needed because all() returns true on an empty list.
        day.offers.isNotEmpty() && day.offers.all { it.isClosed } -> DayTone.Closed
        day.offers.any { it.isConfigured } -> DayTone.Open
        else -> DayTone.None
    }

    /**
     * Capacity badge: the `sharedLeft` of one (offer, date, time) slot. Null when no
     * slot matched or any input is unset.
     */
    fun seatsLeft(days: List<CalendarDay>, offerId: String?, date: String?, time: String?): Int? {
        if (offerId == null || date == null || time == null) return null
        // The first match wins at each level, so any later duplicate date, offer or time is
        // ignored.
        return days.firstOrNull { it.date == date }
            ?.offers?.firstOrNull { it.offerId == offerId }
            ?.slots?.firstOrNull { it.time == time }
            ?.sharedLeft
    }
}
