/*
 * Pure rules for the tender ("gare") board, free of Android and network code: they turn server
 * strings and numbers into what a card shows and decide which tenders are visible. Times arrive as
 * server strings and are parsed through RequestsLogic.instant. Every comparison takes the caller's
 * `now`, so the results are repeatable in tests. Prices are compared in whole cents. Labels go
 * through t and tf, so L10n must be loaded first or the Italian keys show as they are.
 */
package it.selvitro.experience.data

import it.selvitro.core.design.BkChipTone
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Cuore puro delle Gare. Nessun Android, nessuna rete.
 */
object GareLogic {

    // ── Orologio ──────────────────────────────────────────────────────────

    /**
     * Quanto l'orologio del telefono si discosta da quello del server, in
     * millisecondi. Senza un'ora del server leggibile: zero.
     */
    fun skewMs(serverNow: String?, local: Instant): Long {
        // A positive result means the server clock is ahead of the phone. A missing or unparseable
        // server time gives 0, so callers can always add the value without a null check.
        val server = RequestsLogic.instant(serverNow) ?: return 0
        return server.toEpochMilli() - local.toEpochMilli()
    }

    // ── Ricerca ───────────────────────────────────────────────────────────

    /** Il tempo rimasto, com'e' sulla scheda. Senza tempo limite: niente. */
    fun countdown(deadline: String?, now: Instant): String? {
        val deadlineInstant = RequestsLogic.instant(deadline) ?: return null
        // Clamped at zero, so a deadline in the past shows "00:00". For example, 3725 s left gives
        // "1 h 02" and 125 s gives "02:05".
        val seconds = maxOf(0, deadlineInstant.epochSecond - now.epochSecond)
        return if (seconds >= 3600) {
            "%d h %02d".format(seconds / 3600, (seconds % 3600) / 60)
        } else {
            "%02d:%02d".format(seconds / 60, seconds % 60)
        }
    }

    /** Una scadenza gia' raggiunta e' in ritardo; senza scadenza non lo e' mai. */
    fun isLate(deadline: String?, now: Instant): Boolean {
        val deadlineInstant = RequestsLogic.instant(deadline) ?: return false
        // A deadline exactly equal to `now` already counts as late.
        return !deadlineInstant.isAfter(now)
    }

    /**
     * La vetrina che si vede davvero: nessuna gara gia' scaduta, nessuna a cui
     * si e' gia' risposto, la scadenza piu' vicina per prima. Quelle senza
     * scadenza di risposta vanno in coda.
     */
    fun visible(board: GareBoard, now: Instant): List<GaraCard> {
        // A set of the user's own job ids, so each open card is excluded with a single lookup.
        val mine = board.mine.map { it.jobId }.toSet()
        // A missing or unparseable expiresAt keeps the card. The "~" fallback sorts after digits
        // and letters in string order, which sends cards without a response deadline to the end.
        return board.open
            .filter { it.jobId !in mine }
            .filter { RequestsLogic.instant(it.expiresAt)?.isAfter(now) ?: true }
            .sortedBy { it.responseDeadline ?: "~" }
    }

    // ── Il prezzo ─────────────────────────────────────────────────────────

    /** Un netto valido, arrotondato al centesimo. */
    fun parseNet(text: String): Double? {
        // Empty, unparseable, zero and negative inputs all give null. Rounding works through whole
        // cents: 12.346 becomes 1234.6, then 1235, then 12.35.
        val valore = Money.parse(text)?.takeIf { it > 0 } ?: return null
        return (valore * 100).roundToLong() / 100.0
    }

    /**
     * Sopra il tetto. I due numeri si confrontano in centesimi interi: [maxNet]
     * puo' arrivare come double non arrotondato, e un confronto tra double
     * rifiuterebbe un importo uguale al tetto.
     */
    fun overCap(net: Double, maxNet: Double?): Boolean {
        val tetto = maxNet ?: return false
        if (tetto <= 0) return false
        // With a cap of 50.000000001 and a net of 50.0, both sides become 5000, so the amount is
        // not over. A null or non-positive cap never blocks.
        return (net * 100).roundToLong() > (tetto * 100).roundToLong()
    }

    /**
     * Returns null when there is no positive cap, so the card hides the cap line.
     */
    fun capLabel(maxNet: Double?): String? {
        val value = maxNet?.takeIf { it > 0 } ?: return null
        return tf("Netto massimo %@", Money.euro(value))
    }

    /**
     * Se il listino supera il tetto: il tetto da proporre e il messaggio che lo
     * spiega. Altrimenti niente.
     */
    fun acceptList(list: Double?, maxNet: Double?): Pair<Double, String>? {
        // Offers the cap in place of the list price only when the list price is strictly over it
        // in cents.
        if (list != null && overCap(list, maxNet)) {
            val tetto = maxNet ?: return null
            return tetto to tf("Il tuo listino supera il massimo: proponi %@", Money.euro(tetto))
        }
        return null
    }

    /** Il netto coincide con il listino, a meno di mezzo centesimo. */
    fun sameAsList(net: Double, list: Double?): Boolean {
        val pubblico = list ?: return false
        // Tolerance is under half a cent: 10.004 against 10.00 matches, and 10.006 does not.
        return abs(net - pubblico) < 0.005
    }

    // ── Le proprie offerte ────────────────────────────────────────────────

    fun statusLabel(status: String): String = when (status) {
        "sent_to_guest" -> t("Mandata all'ospite")
        "won" -> t("Vinta")
        "lost" -> t("Non scelta")
        "withdrawn" -> t("Ritirata")
        else -> t("In attesa della struttura")
    }

    /**
     * Any unknown status falls into the pending (Amber) tone, which matches the default label in
     * statusLabel.
     */
    fun statusTone(status: String): BkChipTone = when (status) {
        "sent_to_guest" -> BkChipTone.Azure
        "won" -> BkChipTone.Ok
        "lost" -> BkChipTone.Muted
        "withdrawn" -> BkChipTone.Muted
        else -> BkChipTone.Amber
    }

    /**
     * Il motivo per cui un'offerta non e' stata scelta. Un testo con spazi e'
     * gia' scritto e si mostra com'e'; un codice si traduce, uno sconosciuto
     * diventa il messaggio generico.
     */
    fun lossText(reason: String?): String? {
        // Null, empty and blank reasons all give null, so no loss line is shown.
        val codice = reason?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (' ' in codice) return codice // decisione gia scritta, non e' un codice
        return when (codice) {
            "prezzo" -> t("È stata scelta una proposta con un netto più basso.")
            "veicolo" -> t("È stata scelta un'altra proposta, non per il prezzo.")
            "altra_offerta" -> t("È stata scelta un'altra proposta, non per il prezzo.")
            "gara_chiusa" -> t("La gara si è chiusa prima di arrivare all'ospite.")
            "cliente_non_paga" -> t("L'ospite non ha pagato in tempo.")
            "cliente_rinuncia" -> t("L'ospite ha rinunciato.")
            "gara_modificata" -> t("La richiesta è cambiata dopo la tua proposta.")
            else -> t("È stata scelta un'altra proposta.")
        }
    }

    /**
     * Il rifiuto del server, detto in parole. Fuori da questa mappa resta il
     * messaggio generico.
     */
    fun refusalText(code: String?): String = when (code) {
        "closed" -> t("Questa gara si è già chiusa.")
        "not_eligible" -> t("Questa gara non è più aperta a te.")
        "unpriced" -> t("Manca il tuo prezzo: scrivi il netto.")
        "unavailable" -> t("Quel giorno risulti già occupato o chiuso.")
        else -> t("Non sono riuscito a mandare la proposta, riprova.")
    }

    /** Data e ora dell'esperienza, come si leggono: «Ven 24 lug · 10:00–11:15». */
    fun whenLine(g: GaraCard): String {
        // Times are cut to HH:mm, so "10:00:00" with end "11:15:00" gives "10:00–11:15". Without
        // an end only the start shows, and without a start the slot is used. listOfNotNull drops
        // absent parts before joining them with " · ".
        val ora = g.time?.take(5)?.let { da -> g.endTime?.let { a -> "${da}–${a.take(5)}" } ?: da }
        return listOfNotNull(Dates.short(g.date), ora ?: g.slot).joinToString(" · ")
    }

    /** Il conteggio ospiti, al singolare come al plurale. */
    fun people(n: Int): String = if (n == 1) t("1 persona") else tf("%d persone", n)

    /** L'etichetta di provenienza della gara. */
    fun tag(g: GaraCard): String = t(if (g.fromCustomer) "GARA DA CLIENTE" else "GARA DA STRUTTURA")

    /** Con un solo candidato il titolo e' il suo nome; altrimenti un titolo generico. */
    fun title(g: GaraCard): String =
        if (g.candidates.size == 1) g.candidates[0].name else t("Esperienza a scelta")

    /**
     * L'esclusivita' di una gara, letta da [GaraCard.exclusiveUntil]. Si mostra
     * solo se e' ancora nel futuro, con l'ora di Roma.
     */
    fun exclusive(g: GaraCard, now: Instant): String? {
        val until = RequestsLogic.instant(g.exclusiveUntil) ?: return null
        // An exclusivity time at or before `now` shows nothing.
        if (!until.isAfter(now)) return null
        val ora = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(Dates.rome)
            .format(until)
        return tf("Solo per te fino alle %@", ora)
    }
}
