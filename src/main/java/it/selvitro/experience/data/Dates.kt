/*
 * Works with dates stored as ISO yyyy-MM-dd string keys, using the Rome zone for "today" and the
 * default locale for labels. Every helper parses the key first and falls back when it is null or
 * malformed: parse gives null, and the others return the key unchanged.
 */
package it.selvitro.experience.data

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

object Dates {
    val rome: ZoneId = ZoneId.of("Europe/Rome")

    /**
     * runCatching swallows the parse exception, so an impossible day such as the 30th of February
     * yields null.
     */
    fun parse(key: String?): LocalDate? = if (key == null) null else runCatching { LocalDate.parse(key) }.getOrNull()
    /**
     * An instant late in the UTC evening can already be the next day in Rome, so the key follows
     * Rome's calendar day.
     */
    fun today(now: Instant = Instant.now()): String = now.atZone(rome).toLocalDate().toString()
    fun adding(days: Int, key: String): String = parse(key)?.plusDays(days.toLong())?.toString() ?: key
    /**
     * plusMonths clamps to the month end, so a key on the 31st plus one month lands on the last
     * day of a shorter month.
     */
    fun addingMonths(months: Int, key: String): String = parse(key)?.plusMonths(months.toLong())?.toString() ?: key

    private fun cap(s: String): String = s.replaceFirstChar { it.titlecase(Locale.getDefault()) }
    /** Short weekday, day and month, e.g. "Sab 9 mag". */
    fun short(key: String): String {
        val d = parse(key) ?: return key
        // Locales that put a dot after abbreviations lose it before the first letter is
        // capitalised.
        return cap(d.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault())).replace(".", ""))
    }
    /** Full month and year, e.g. "Maggio 2026". */
    fun month(key: String): String {
        val d = parse(key) ?: return key
        return cap(d.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.getDefault())))
    }
    /** Localised weekday name for an ISO weekday (1=Mon … 7=Sun). */
    fun dayName(iso: Int, style: TextStyle = TextStyle.SHORT_STANDALONE): String =
        if (iso in 1..7) cap(DayOfWeek.of(iso).getDisplayName(style, Locale.getDefault()).replace(".", "")) else iso.toString()
}
