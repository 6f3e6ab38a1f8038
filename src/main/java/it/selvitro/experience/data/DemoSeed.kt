/*
 * Rewrites demo seed data relative to a given instant and builds experience records. resolve walks
 * nested lists and maps, and sends every string value and every map key through placeholder.
 * placeholder turns tokens into Rome calendar days, ISO timestamps or image URLs. experience
 * starts from a full default record and lays caller overrides on top.
 */
package it.selvitro.experience.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Resolves demo-seed placeholders (@dayN, @nowNh, @img:NAME) at runtime. */
internal object DemoSeed {
    /**
     * Day keys use the Rome calendar, so a UTC instant just past Rome midnight yields the next
     * local date.
     */
    private val rome: ZoneId = ZoneId.of("Europe/Rome")

    /**
     * Map keys must be Strings, because any other key fails the cast.
     */
    fun resolve(v: Any?, now: Instant, imageBase: String): Any? = when (v) {
        is String -> placeholder(v, now, imageBase)
        is List<*> -> v.map { resolve(it, now, imageBase) }.toMutableList()
        is Map<*, *> -> v.entries.associate { placeholder(it.key as String, now, imageBase) to resolve(it.value, now, imageBase) }.toMutableMap()
        else -> v
    }

    fun placeholder(s: String, now: Instant, imageBase: String): String {
        if (!s.startsWith("@")) return s
        // "@day-1" parses to -1 and gives the day before now. A non-integer suffix falls through
        // and the string is returned unchanged.
        if (s.startsWith("@day")) s.removePrefix("@day").toIntOrNull()?.let { return dayKey(it, now) }
        if (s.startsWith("@now") && s.endsWith("h")) {
            s.removePrefix("@now").removeSuffix("h").toDoubleOrNull()?.let {
                // "@now1.5h" becomes 1.5 × 3,600,000 = 5,400,000 ms after now. Negative hours move
                // into the past.
                return iso(now.plusMillis((it * 3_600_000).toLong()))
            }
        }
        // "@img:beach" becomes imageBase + "demo-beach.png", so imageBase must already end with
        // its own separator.
        if (s.startsWith("@img:")) return imageBase + "demo-" + s.removePrefix("@img:") + ".png"
        return s
    }

    fun dayKey(offset: Int, now: Instant): String =
        now.plusSeconds(offset * 86_400L).atZone(rome).toLocalDate().toString()

    /**
     * Truncating to milliseconds keeps the ISO output to at most three fractional digits.
     */
    fun iso(i: Instant): String = DateTimeFormatter.ISO_INSTANT.format(i.truncatedTo(ChronoUnit.MILLIS))

    /**
     * The day must be an ISO local date, such as a dayKey result.
     */
    fun addDays(n: Int, day: String): String = LocalDate.parse(day).plusDays(n.toLong()).toString()

    fun experience(id: String, overrides: Map<String, Any?>): MutableMap<String, Any?> {
        val e = mutableMapOf<String, Any?>(
            "id" to id, "slug" to id, "title" to "", "description" to "",
            "category" to null, "durationMinutes" to null, "languages" to mutableListOf<Any?>(),
            "meetingPoint" to null, "included" to mutableListOf<Any?>(), "excluded" to mutableListOf<Any?>(),
            "highlights" to mutableListOf<Any?>(), "shortDescription" to null,
            "steps" to mutableListOf<Any?>(), "faq" to mutableListOf<Any?>(),
            "imageAlts" to mutableMapOf<String, Any?>(), "cancellationPolicy" to "flexible",
            "sourceLocale" to null, "locationSlug" to null, "maxParticipants" to null,
            "bookingMode" to "private", "netAdult" to null, "netChild" to null, "netGroup" to null,
            "groupTiers" to null, "images" to mutableListOf<Any?>(), "editable" to true, "liveEditable" to false,
        )
        // Caller values replace the defaults and may add extra keys. The "submit" key is always
        // dropped.
        for ((k, v) in overrides) if (k != "submit") e[k] = v
        return e
    }
}
