/*
 * The calendar's month grid, day tones and seat badge, and the weekly schedule's checks, summary
 * and body. Weekday names follow the default locale, pinned to Italian here.
 */
package it.selvitro.experience.data

import java.util.Locale
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class CalendarAndScheduleTest {
    private lateinit var locale: Locale

    @Before fun pinLocale() { locale = Locale.getDefault(); Locale.setDefault(Locale.ITALY) }
    @After fun restoreLocale() = Locale.setDefault(locale)

    /**
     * By default a slot is configured, open, has 0 shared seats left and is free for private use.
     */
    private fun slot(time: String, configured: Boolean = true, closed: Boolean = false, left: Int = 0) =
        CalendarSlot(time, configured, closed, left, privateFree = true)

    /**
     * With booked set, the offer gets one shared booking at 09:00 for 2 guests with the deposit
     * paid.
     */
    private fun offer(id: String, vararg slots: CalendarSlot, booked: Boolean = false) = CalendarOfferDay(
        id, "Kayak", "published", slots.toList(),
        if (booked) listOf(CalendarBooking(id = "b", time = "09:00", mode = "shared", guests = 2, depositPaid = true)) else emptyList(),
    )

    @Test
    fun gridStartsOnTheMondayBeforeTheFirstAndSpansSixWeeks() {
        // Il 1° maggio 2026 è un venerdì.
        val grid = CalendarLogic.gridDays("2026-05")
        // 42 cells are six weeks of 7 days: 27–30 April (4), all of May (31) and 1–7 June (7),
        // from the Monday before the 1st to a Sunday.
        assertEquals(42, grid.size)
        assertEquals("2026-04-27", grid.first())
        assertEquals("2026-06-07", grid.last())
        // Il 1° giugno 2026 è un lunedì e apre la griglia.
        assertEquals("2026-06-01", CalendarLogic.gridDays("2026-06").first())
        // A month that does not exist gives an empty grid rather than an error.
        assertEquals(emptyList<String>(), CalendarLogic.gridDays("2026-13"))
    }

    @Test
    fun toneGivesBookingsPrecedenceThenClosedThenOpen() {
        val closed = offer("o1", slot("", configured = false, closed = true))
        assertEquals(DayTone.None, CalendarLogic.tone(null))
        assertEquals(DayTone.None, CalendarLogic.tone(CalendarDay("d", emptyList())))
        assertEquals(DayTone.Bookings, CalendarLogic.tone(CalendarDay("d", listOf(offer("o1", slot("09:00", closed = true), booked = true)))))
        // With no bookings, a closed configured slot makes the day Closed even beside an open one.
        assertEquals(DayTone.Closed, CalendarLogic.tone(CalendarDay("d", listOf(closed, offer("o2", slot("09:00"), slot("11:00", closed = true))))))
        // The offer built above, whose only slot is unconfigured and flagged closed, does not make
        // the day Closed, so the open slot gives Open.
        assertEquals(DayTone.Open, CalendarLogic.tone(CalendarDay("d", listOf(closed, offer("o2", slot("09:00"))))))
        // A day whose only slot is unconfigured and open has no tone.
        assertEquals(DayTone.None, CalendarLogic.tone(CalendarDay("d", listOf(offer("o1", slot("", configured = false))))))
    }

    @Test
    fun seatsLeftReadsTheFirstMatchingSlot() {
        val days = listOf(
            CalendarDay("2026-05-11", listOf(offer("o1", slot("09:00", left = 6), slot("09:00", left = 1)), offer("o2", slot("09:00", left = 9)))),
            CalendarDay("2026-05-11", listOf(offer("o1", slot("09:00", left = 2)))),
        )
        // Both days share one date; the result comes from the first matching slot of the first day
        // (6), not from the second 09:00 slot (1) nor from the second day (2).
        assertEquals(6, CalendarLogic.seatsLeft(days, "o1", "2026-05-11", "09:00"))
        assertEquals(9, CalendarLogic.seatsLeft(days, "o2", "2026-05-11", "09:00"))
        // A time with no slot, or no time at all, gives null.
        assertNull(CalendarLogic.seatsLeft(days, "o1", "2026-05-11", "10:00"))
        assertNull(CalendarLogic.seatsLeft(days, "o1", "2026-05-11", null))
    }

    @Test
    fun scheduleCheckNormalizesTimesAndRejectsEachBadField() {
        // parseTimes pads the hour, accepts commas and spaces as separators, drops the repeated
        // 09:05 and sorts the rest.
        assertEquals(listOf("08:00", "09:05"), ScheduleLogic.parseTimes("9:05, 09:05 8:00"))
        // One bad time, here an hour of 24 or a bare "9", makes the whole text null.
        assertNull(ScheduleLogic.parseTimes("24:00"))
        assertNull(ScheduleLogic.parseTimes("9"))

        // The empty day 2 is left out, keys become strings, times are sorted, and the padded " 12
        // " is read as 12.
        val ok = ScheduleLogic.check(mapOf(1 to "10:30, 9:00", 2 to ""), " 12 ", "90", sharedEnabled = true) as ScheduleLogic.Check.Ok
        assertEquals(ScheduleLogic.Check.Ok(mapOf("1" to listOf("09:00", "10:30")), 12, 90), ok)
        // Returns the Problem's message, or null when the check passes.
        fun problem(texts: Map<Int, String> = emptyMap(), seats: String = "", duration: String = "", shared: Boolean = false) =
            (ScheduleLogic.check(texts, seats, duration, shared) as? ScheduleLogic.Check.Problem)?.message
        // The message names the first day with a bad time, Wednesday (3), while Monday's time is
        // valid.
        assertEquals("Orario non valido: Mer", problem(mapOf(1 to "9:00", 3 to "9-00")))
        // Thirteen well-formed times, 08:00 to 20:00, are refused for Monday as a whole.
        val thirteen = (0..12).joinToString(" ") { "%02d:00".format(it + 8) }
        assertEquals("Orario non valido: Lun", problem(mapOf(1 to thirteen)))
        // With shared seats enabled, blank seats are refused; with shared off and everything blank
        // the check passes.
        assertEquals("Indica i posti.", problem(shared = true))
        assertNull(problem())
        // 501 seats are refused.
        assertEquals("Posti non validi.", problem(seats = "501"))
        // 1441 minutes is one minute over a day's 1440 and is refused.
        assertEquals("Durata non valida.", problem(duration = "1441"))

        // Posti e durata nulli restano chiavi esplicite; le risorse non caricate no.
        val json = ScheduleBody(mapOf("1" to listOf("09:00")), null, null, null).toJson()
        // Null seats and duration are written as explicit JSON nulls.
        assertEquals(JsonNull, json["shared_seats"])
        assertEquals(JsonNull, json["duration_minutes"])
        // A null resource list leaves its key out entirely.
        assertFalse("resourceIds" in json)
        assertEquals(JsonPrimitive(12), ScheduleBody(ok.weekly, ok.seats, ok.duration, listOf("r1")).toJson()["shared_seats"])
    }

    @Test
    fun scheduleSummaryNamesDaysWithTimes() {
        // Days are ordered by number, the day with no times is skipped, times are joined with ", "
        // and days with " · ".
        assertEquals("Lun 09:00, 10:30 · Mer 18:00",
            ScheduleLogic.summary(mapOf("3" to listOf("18:00"), "1" to listOf("09:00", "10:30"), "5" to emptyList())))
        // An empty schedule gives the fallback text.
        assertEquals("Nessun orario: solo richieste", ScheduleLogic.summary(emptyMap()))
    }
}
