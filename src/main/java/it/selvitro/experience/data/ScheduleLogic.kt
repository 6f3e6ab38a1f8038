/*
 * Validates a week of time lists plus seat and duration texts and also summarizes a stored weekly
 * map. check runs parseTimes on days 1 to 7 and stops at the first problem. Days are keyed by
 * their number as a string, the same keys summary reads.
 */
package it.selvitro.experience.data

/**
 * Orari settimanali e campi correlati.
 * Giorni numerati da 1 a 7.
 */
object ScheduleLogic {

    /** Riepilogo leggibile del calendario ("Lunedì 09:00, 10:30 · …"). */
    fun summary(weekly: Map<String, List<String>>): String {
        val parts = (1..7).mapNotNull { day ->
            val times = weekly[day.toString()]
            // Days with a missing or empty list are skipped, so {"1":["09:00"],"3":[]} gives one
            // part.
            if (times.isNullOrEmpty()) null else Dates.dayName(day) + " " + times.joinToString(", ")
        }
        return if (parts.isEmpty()) t("Nessun orario: solo richieste") else parts.joinToString(" · ")
    }

    sealed interface Check {
        data class Ok(val weekly: Map<String, List<String>>, val seats: Int?, val duration: Int?) : Check
        data class Problem(val message: String) : Check
    }

    /** Valida e normalizza i 7 campi di orario + posti + durata. */
    fun check(
        texts: Map<Int, String>, seats: String, duration: String, sharedEnabled: Boolean,
    ): Check {
        val weekly = linkedMapOf<String, List<String>>()
        for (day in 1..7) {
            // A missing day becomes "", which parses to an empty list, so that day is left out of
            // the map.
            val times = parseTimes(texts[day].orEmpty())
                ?: return Check.Problem(tf("Orario non valido: %@", Dates.dayName(day)))
            // More than 12 distinct times gets the same message as a bad parse.
            if (times.size > 12) return Check.Problem(tf("Orario non valido: %@", Dates.dayName(day)))
            if (times.isNotEmpty()) weekly[day.toString()] = times
        }
        val s = seats.trim()
        val seatsInt = s.toIntOrNull()
        // Blank seats fail only when sharedEnabled is set. Otherwise seats stays null.
        if (s.isEmpty() && sharedEnabled) return Check.Problem(t("Indica i posti."))
        if (s.isNotEmpty() && (seatsInt == null || seatsInt !in 1..500)) {
            return Check.Problem(t("Posti non validi."))
        }
        val d = duration.trim()
        val durInt = d.toIntOrNull()
        // Blank duration gives null. Otherwise it must be 1 to 1440.
        if (d.isNotEmpty() && (durInt == null || durInt !in 1..1440)) {
            return Check.Problem(t("Durata non valida."))
        }
        return Check.Ok(weekly, seatsInt, durInt)
    }

    /** Una lista di orari HH:mm separati da virgola/spazio → lista ordinata, "" vuoto, null se non valida. */
    fun parseTimes(text: String): List<String>? {
        // The sorted set drops duplicates and orders the times, so "9:05, 09:05 8:00" gives
        // ["08:00","09:05"].
        val out = sortedSetOf<String>()
        for (raw in text.split(',', ' ')) {
            // A comma followed by a space splits into an empty token, which is skipped.
            if (raw.isEmpty()) continue
            val m = hhmm.matchEntire(raw) ?: return null
            val h = m.groupValues[1].toInt()
            val mi = m.groupValues[2].toInt()
            // The regex accepts any digits, so "24:00" is rejected here.
            if (h > 23 || mi > 59) return null
            out.add(String.format("%02d:%02d", h, mi))
        }
        return out.toList()
    }

    private val hhmm = Regex("^(\\d{1,2}):(\\d{2})$")
}
