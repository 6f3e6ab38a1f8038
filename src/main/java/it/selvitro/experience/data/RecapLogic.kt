/*
 * Builds the display strings for a services recap: title, subtitle, footnote, status line, money
 * pair and pick label, plus note length checks. In italian mode the recap's own non-blank text
 * fields win. Otherwise phrases come from t and tf. Times are shown in Dates.rome.
 */
package it.selvitro.experience.data

import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pura logica della recap: titoli, sottotitoli, note, stato e importi dei servizi.
 */
object RecapLogic {
    /** 3…600 caratteri. */
    val noteRange: IntRange = 3..600

    /** Italiano quando la tabella delle traduzioni è vuota. */
    val italian: Boolean get() = L10n.table.isEmpty()

    /**
     * Outside italian mode the translated default is always used, even when r.title is set.
     */
    fun title(r: ServiceRecap, italian: Boolean = this.italian): String =
        (if (italian) r.title.filled() else null) ?: t("I tuoi servizi di domani")

    fun subtitle(r: ServiceRecap, italian: Boolean = this.italian): String {
        if (italian) r.subtitle.filled()?.let { return it }
        // True when every service has no vertical or the "experience" vertical, and also when the
        // list is empty; RecapWords then words the count.
        val allExperiences = r.services.all { it.vertical == null || it.vertical == RecapWords.VERTICAL }
        val serviceCount = if (allExperiences) RecapWords.count(r.services.size)
        else if (r.services.size == 1) t("1 servizio")
        else tf("%d servizi", r.services.size)
        // A null or unparseable date drops out, leaving only the count with no separator.
        return listOfNotNull(longDay(r.serviceDate), serviceCount).joinToString(" · ")
    }

    fun footnote(r: ServiceRecap, italian: Boolean = this.italian): String? =
        if (italian) r.footnote.filled()
        else when (r.status) {
            "pending" -> if (r.canAnswer == true) t("La risposta vale per tutto l'elenco.") else null
            "acknowledged" -> t("Se arriva un altro servizio per domani, ti mandiamo l'elenco aggiornato da confermare di nuovo.")
            else -> null
        }

    fun statusText(r: ServiceRecap): String? = when (r.status) {
        "acknowledged" -> clock(r.acknowledgedAt)?.let { tf("Ricevuto alle %@", it) } ?: t("Ricevuto")
        "problem" -> clock(r.problems?.lastOrNull()?.at)?.let { tf("Problema segnalato alle %@", it) }
            ?: t("Problema segnalato")
        "superseded" -> t("Sostituito da un elenco aggiornato")
        else -> null
    }

    /**
     * In italian mode a moneyLine "A · B · C" splits into "A" and "B · C". Otherwise net gives the
     * main line with toCollect second, toCollect alone becomes the main line, and neither gives
     * null.
     */
    fun money(s: RecapService, italian: Boolean = this.italian): Pair<String, String?>? {
        if (italian) s.moneyLine.filled()?.let { line ->
            val parts = line.split(" · ")
            val first = parts.firstOrNull().orEmpty()
            val second = parts.drop(1).joinToString(" · ").takeIf { it.isNotEmpty() }
            return first to second
        }
        val amount = s.toCollect?.let { tf("da incassare sul posto %@", Money.euro(it)) }
        s.net?.let { return tf("Netto %@", Money.euro(it)) to amount }
        return amount?.let { it to null }
    }

    fun pickLabel(s: RecapService): String =
        s.pickLabel.filled() ?: listOfNotNull(s.time.filled(), s.title.filled()).joinToString(" · ")

    fun noteValid(text: String): Boolean = text.trim().length in noteRange

    /**
     * Returns null when the instant cannot be parsed; otherwise a 24-hour time.
     */
    fun clock(iso: String?): String? {
        val zoned = RequestsLogic.instant(iso)?.atZone(Dates.rome) ?: return null
        return zoned.format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))
    }

    fun longDay(key: String?): String? {
        val date = Dates.parse(key) ?: return null
        // Weekday and month names follow the device's default locale.
        return date.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.getDefault()))
    }

    /**
     * Blank strings count as missing.
     */
    private fun String?.filled(): String? = this?.takeIf { it.isNotBlank() }
}
