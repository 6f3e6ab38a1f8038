/*
 * The requests' filters and countdowns, the race board's rules and the services recap's texts.
 * Formatted dates and amounts follow the default locale, pinned to Italian here.
 */
package it.selvitro.experience.data

import it.selvitro.core.design.BkChipTone
import it.selvitro.core.model.bkJson
import java.time.Instant
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * Tests the request, race board and service recap helpers against a fixed instant, so countdowns
 * and urgency do not depend on the clock. at(seconds) gives an ISO-8601 UTC string that many
 * seconds after now, or before it when negative. The default locale is saved and set to Italy
 * before each test and restored after, because dates, weekdays and amounts are formatted with it.
 * The recap tests compare Italian texts built from the recap itself with fixed translated texts
 * built otherwise.
 */
class RequestsAndGareTest {
    private val now = Instant.parse("2026-05-09T10:00:00Z")
    private fun at(seconds: Long) = now.plusSeconds(seconds).toString()
    private lateinit var locale: Locale

    @Before fun pinLocale() { locale = Locale.getDefault(); Locale.setDefault(Locale.ITALY) }
    @After fun restoreLocale() = Locale.setDefault(locale)

    private fun request(id: String, state: RequestState, date: String? = null) =
        ExperienceRequest(id = id, state = state, date = date, guests = 2, depositPaid = false)

    @Test
    fun requestsFilterAndPickUpcomingConfirmed() {
        val all = listOf(
            request("o", RequestState.Open), request("a", RequestState.AwaitingDeposit),
            request("c2", RequestState.Confirmed, "2026-05-12"), request("c1", RequestState.Confirmed, "2026-05-10"),
            request("c0", RequestState.Confirmed), request("c3", RequestState.Confirmed, "2026-05-20"),
            request("d", RequestState.Declined),
        )
        assertEquals(listOf("o"), RequestsLogic.filter(all, RequestFilter.Open).map { it.id })
        assertEquals(listOf("a"), RequestsLogic.filter(all, RequestFilter.Awaiting).map { it.id })
        assertEquals(emptyList<ExperienceRequest>(), RequestsLogic.filter(all, RequestFilter.Gare))
        // Only confirmed requests are included, the undated one first, then by date. c3, the
        // latest, is left out. Under the Confirmed filter the list is empty.
        assertEquals(listOf("c0", "c1", "c2"), RequestsLogic.upcoming(all, RequestFilter.Open).map { it.id })
        assertEquals(emptyList<ExperienceRequest>(), RequestsLogic.upcoming(all, RequestFilter.Confirmed))
        // Initials use the first two words, ignoring the double space; a blank name gives "?".
        assertEquals("AM", RequestsLogic.initials("anna  maria bianchi"))
        assertEquals("?", RequestsLogic.initials("  "))
    }

    @Test
    fun requestCountdownAndUrgency() {
        // 3725 s is 1 h 2 min 5 s, shown as hours:minutes "01:02". Hours are not capped, so 100 h
        // gives "100:00". A past deadline shows "00:00".
        assertEquals("01:02", RequestsLogic.countdown(at(3725), now))
        assertEquals("100:00", RequestsLogic.countdown(at(360_000), now))
        assertEquals("00:00", RequestsLogic.countdown(at(-60), now))
        // A timestamp with no zone or offset is not read, so countdown returns null.
        assertNull(RequestsLogic.countdown("2026-05-09T12:00:00", now))
        // Urgent means less than 36 000 s, which is ten hours; exactly ten hours is not urgent, a
        // past deadline is, and no deadline is not.
        assertFalse(RequestsLogic.isUrgent(at(36_000), now))
        assertTrue(RequestsLogic.isUrgent(at(35_999), now))
        assertTrue(RequestsLogic.isUrgent(at(-1), now))
        assertFalse(RequestsLogic.isUrgent(null, now))
    }

    @Test
    fun gareClockAndVisibleBoard() {
        // skewMs is the given time minus now in milliseconds, 5 s giving 5000; text that cannot be
        // read gives 0.
        assertEquals(5000L, GareLogic.skewMs(at(5), now))
        assertEquals(0L, GareLogic.skewMs("adesso", now))
        // Over an hour shows "1 h 02", under an hour minutes:seconds, so 125 s is "02:05".
        assertEquals("1 h 02", GareLogic.countdown(at(3725), now))
        assertEquals("02:05", GareLogic.countdown(at(125), now))
        assertEquals("00:00", GareLogic.countdown(at(-5), now))
        // A deadline equal to now already counts as late.
        assertTrue(GareLogic.isLate(at(0), now))
        assertFalse(GareLogic.isLate(null, now))

        fun card(id: String, deadline: String? = null, expires: String? = null) =
            GaraCard(jobId = id, date = "2026-05-10", pax = 2, responseDeadline = deadline, expiresAt = expires)
        val board = GareBoard(
            open = listOf(
                card("late", at(7200)), card("mine", at(60)), card("expired", at(60), expires = at(-1)),
                card("none"), card("soon", at(3600), expires = "x"),
            ),
            mine = listOf(MyGaraOffer(jobId = "mine", offerId = "f1", net = 50.0, status = "pending")),
        )
        // Expected result: "mine" is dropped because an offer already exists, and "expired" is
        // dropped because it has passed. An unreadable expiresAt keeps "soon". The rest sort by
        // deadline, 3600 s before 7200 s, with no deadline last.
        assertEquals(listOf("soon", "late", "none"), GareLogic.visible(board, now).map { it.jobId })
    }

    @Test
    fun garePricesCompareInCents() {
        // "12,346" is read with a comma decimal and rounded to cents; zero gives null.
        assertEquals(12.35, GareLogic.parseNet("12,346")!!, 0.0)
        assertNull(GareLogic.parseNet("0"))
        // Comparing cents treats 50.000000001 as 50.00; a cap of zero or null never counts as
        // exceeded.
        assertFalse(GareLogic.overCap(50.000000001, 50.0))
        assertTrue(GareLogic.overCap(50.01, 50.0))
        assertFalse(GareLogic.overCap(500.0, 0.0))
        assertFalse(GareLogic.overCap(500.0, null))
        // When the list price exceeds the cap, the cap is proposed with a message; an equal price
        // gives null.
        assertEquals(50.0 to "Il tuo listino supera il massimo: proponi € 50", GareLogic.acceptList(60.0, 50.0))
        assertNull(GareLogic.acceptList(50.0, 50.0))
        // 10.004 rounds to 10.00 and matches; 10.006 rounds to 10.01 and does not.
        assertTrue(GareLogic.sameAsList(10.004, 10.0))
        assertFalse(GareLogic.sameAsList(10.006, 10.0))
        assertEquals("Netto massimo € 12,50", GareLogic.capLabel(12.5))
        assertNull(GareLogic.capLabel(0.0))
    }

    @Test
    fun gareCardTexts() {
        // An unknown status falls back to the amber tone and the waiting label.
        assertEquals(BkChipTone.Amber, GareLogic.statusTone("boh"))
        assertEquals("In attesa della struttura", GareLogic.statusLabel("boh"))
        assertNull(GareLogic.lossText("  "))
        assertEquals("È stata scelta una proposta con un netto più basso.", GareLogic.lossText("prezzo"))
        // Free text is returned trimmed, "prezzo" maps to its sentence, and "boh" gives the
        // generic one.
        assertEquals("Scelta del cliente", GareLogic.lossText(" Scelta del cliente "))
        assertEquals("È stata scelta un'altra proposta.", GareLogic.lossText("boh"))
        assertEquals("Non sono riuscito a mandare la proposta, riprova.", GareLogic.refusalText(null))

        val g = GaraCard(jobId = "j", date = "2026-07-24", time = "10:00:00", endTime = "11:15:00", pax = 1,
            candidates = listOf(GaraCandidate("i1", "Kayak")), origin = "customer", exclusiveUntil = at(9000))
        // The weekday and month are abbreviated and capitalized, the seconds are dropped, and the
        // times are joined by an en dash.
        assertEquals("Ven 24 lug · 10:00–11:15", GareLogic.whenLine(g))
        // With no time, the slot name replaces the time range.
        assertEquals("Ven 24 lug · mattina", GareLogic.whenLine(g.copy(time = null, slot = "mattina")))
        assertEquals("Kayak", GareLogic.title(g))
        assertEquals("Esperienza a scelta", GareLogic.title(g.copy(candidates = emptyList())))
        assertEquals("GARA DA CLIENTE", GareLogic.tag(g))
        // 12:30 UTC sono le 14:30 a Roma in estate.
        assertEquals("Solo per te fino alle 14:30", GareLogic.exclusive(g, now))
        // At the exclusiveUntil instant itself the line is gone, so exclusivity lasts only while
        // now is earlier.
        assertNull(GareLogic.exclusive(g, now.plusSeconds(9000)))
    }

    private val recap = ServiceRecap(
        id = "r", serviceDate = "2026-05-09", status = "acknowledged", title = "Domani", subtitle = " ",
        footnote = "Nota", acknowledgedAt = "2026-05-09T16:05:00Z",
        services = listOf(RecapService("s1", time = "10:00", title = "Kayak"), RecapService("s2", vertical = "experience")),
    )

    @Test
    fun recapTextsPreferTheRecapInItalianAndTranslateOtherwise() {
        assertEquals("Domani", RecapLogic.title(recap, italian = true))
        assertEquals("I tuoi servizi di domani", RecapLogic.title(recap, italian = false))
        // The recap's subtitle is blank, so the line is built from the date and the service count;
        // both services count as experiences here.
        assertEquals("sabato 9 maggio · 2 esperienze", RecapLogic.subtitle(recap, italian = true))
        val transfer = recap.copy(serviceDate = null, services = listOf(RecapService("t", vertical = "transfer")))
        // Without a date, only the count is shown, and a transfer is a generic service.
        assertEquals("1 servizio", RecapLogic.subtitle(transfer, italian = false))
        assertEquals("Nota", RecapLogic.footnote(recap, italian = true))
        // A pending recap gets the fixed footnote only when canAnswer is set.
        assertEquals("La risposta vale per tutto l'elenco.", RecapLogic.footnote(recap.copy(status = "pending", canAnswer = true), false))
        assertNull(RecapLogic.footnote(recap.copy(status = "pending"), false))

        // 16:05 UTC is shown as 18:05 local time; an unreadable acknowledgedAt leaves just
        // "Ricevuto".
        assertEquals("Ricevuto alle 18:05", RecapLogic.statusText(recap))
        assertEquals("Ricevuto", RecapLogic.statusText(recap.copy(acknowledgedAt = "ieri")))
        // The time shown is the latest problem's, 10:00 UTC shown as 12:00.
        assertEquals("Problema segnalato alle 12:00", RecapLogic.statusText(recap.copy(status = "problem",
            problems = listOf(RecapProblem(at = "2026-05-09T08:00:00Z"), RecapProblem(at = "2026-05-09T10:00:00Z")))))
        assertNull(RecapLogic.statusText(recap.copy(status = "pending")))
    }

    @Test
    fun recapMoneyPickAndNote() {
        val s = RecapService("s", time = "10:00", title = "Kayak", net = 80.0, toCollect = 20.5, moneyLine = "A · B · C", pickLabel = " ")
        // In Italian, moneyLine is split at the first " · " into a head and the rest.
        assertEquals("A" to "B · C", RecapLogic.money(s, italian = true))
        // Otherwise the pair is built from the amounts: 80 without decimals, 20.5 as "20,50"; with
        // the net missing, the collect line moves first, and with neither amount the result is
        // null.
        assertEquals("Netto € 80" to "da incassare sul posto € 20,50", RecapLogic.money(s, italian = false))
        assertEquals("da incassare sul posto € 20,50" to null, RecapLogic.money(s.copy(net = null), italian = false))
        assertNull(RecapLogic.money(s.copy(net = null, toCollect = null), italian = false))
        // A blank pickLabel falls back to the time and title.
        assertEquals("10:00 · Kayak", RecapLogic.pickLabel(s))
        // At least three characters after trimming, and 601 characters is too many.
        assertFalse(RecapLogic.noteValid(" ab "))
        assertTrue(RecapLogic.noteValid(" abc "))
        assertFalse(RecapLogic.noteValid("x".repeat(601)))
    }

    @Test
    fun anUnreadableRecapDoesNotHideItsMessage() {
        val raw = """{"id":"m","sender":"admin","createdAt":"2026-05-09T10:00:00Z","recap":{"id":"r"}}"""
        val message = bkJson.decodeFromString(ChatMessage.serializer(), raw)
        assertEquals("m", message.id)
        // A recap missing required fields decodes as null, and the message around it still
        // decodes.
        assertNull(message.recap)
        val good = raw.replace("""{"id":"r"}""", """{"id":"r","status":"pending","services":[]}""")
        assertEquals("pending", bkJson.decodeFromString(ChatMessage.serializer(), good).recap?.status)
    }
}
