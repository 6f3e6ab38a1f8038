/*
 * The demo backend's routes on a small seed: answering a request, a closure over a paid booking,
 * the calendar's seats, the offer's pause rules and the cards' lock; and the seed's placeholders.
 */
package it.selvitro.experience.data

import it.selvitro.core.model.bkJson
import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class DemoBackendTest {
    /**
     * The fixed clock is handed to DemoBackend, so the seed's placeholders and deadlines always
     * resolve to the same instants.
     */
    private val now = Instant.parse("2026-05-09T08:00:00Z")
    private val day2 = DemoSeed.dayKey(2, now)

    private val seed = """
        {"operator": "Demo Op",
         "experiences": [{"id": "e1", "title": "Kayak", "liveEditable": true}],
         "offers": [{"id": "o1", "experienceId": "e1", "status": "published", "sharedEnabled": true,
           "privateEnabled": true, "sharedSeats": 10, "privateTiers": [],
           "weeklyTimes": {"1": ["09:00"], "2": ["09:00"], "3": ["09:00"], "4": ["09:00"], "5": ["09:00"], "6": ["09:00"], "7": ["09:00"]}}],
         "requests": [
           {"id": "r1", "refCode": "BK-1", "offerId": "o1", "state": "open", "date": "@day2", "departureTime": "09:00",
            "mode": "shared", "guests": 3, "depositPaid": false, "respondBy": "@now5h"},
           {"id": "r2", "refCode": "BK-2", "offerId": "o1", "state": "confirmed", "date": "@day2", "departureTime": "09:00",
            "mode": "shared", "guests": 4, "depositPaid": true, "guestPhone": "+39 333"},
           {"id": "r3", "refCode": "BK-3", "offerId": "o1", "state": "awaiting_deposit", "date": "@day2", "departureTime": "09:00",
            "mode": "private", "guests": 2, "depositPaid": false}]}
    """
    private val demo = DemoBackend(seed, "file:///demo/", null) { now }

    /**
     * Sends one route to the backend and parses the reply, which must be a JSON object; returns
     * the HTTP status with it.
     */
    private fun call(path: String, method: String = "GET", body: String? = null, query: Map<String, String> = emptyMap()): Pair<Int, JsonObject> {
        val (status, text) = demo.handle(path, method, query, body?.let { Json.parseToJsonElement(it) })
        return status to Json.parseToJsonElement(text).jsonObject
    }

    /**
     * Reads the whole request list and picks the one with the given id; first throws if no request
     * has it.
     */
    private fun request(id: String) = call("requests")
        .second["requests"]!!.jsonArray.map { it.jsonObject }.first { it["id"] == JsonPrimitive(id) }

    /** Il giorno due del calendario, letto come lo legge l'app. */
    private fun calendarDay(): CalendarDay = bkJson.decodeFromJsonElement(
        ListSerializer(CalendarDay.serializer()),
        call("calendar", query = mapOf("from" to day2, "to" to day2)).second["days"]!!,
    ).single()

    @Test
    fun aRequestIsConfirmedOnceAndThenRefused() {
        // @now5h from 08:00Z gives 13:00Z.
        assertEquals(JsonPrimitive("2026-05-09T13:00:00Z"), request("r1")["respondBy"])
        // A leading slash is accepted like the bare path used elsewhere.
        val (status, reply) = call("/requests/r1/confirm", "POST", """{"hostResponse": "A presto"}""")
        assertEquals(200, status)
        assertEquals(JsonPrimitive(true), reply["ok"])
        val r1 = request("r1")
        assertEquals(JsonPrimitive("awaiting_deposit"), r1["state"])
        // Confirming clears the response deadline and stores the host's reply.
        assertEquals(JsonNull, r1["respondBy"])
        assertEquals(JsonPrimitive("A presto"), r1["hostResponse"])

        // Once the request is confirmed, a second answer, even a decline, is refused with 409 and
        // "confirm_failed".
        val (again, refusal) = call("requests/r1/decline", "POST")
        assertEquals(409, again)
        assertEquals(JsonPrimitive("confirm_failed"), refusal["error"])
        // The voucher route also gives 409 for this request.
        assertEquals(409, call("requests/r1/voucher", "POST").first)
        // Il contatto dell'ospite compare solo a prenotazione confermata.
        assertEquals(JsonNull, call("requests/r1").second["booking"]!!.jsonObject["contact"])
        assertEquals(JsonPrimitive("+39 333"), call("requests/r2").second["booking"]!!.jsonObject["contact"]!!.jsonObject["phone"])
    }

    @Test
    fun calendarSeatsCountOnlyHeldSharedBookings() {
        // 10 posti, 4 confermati in condiviso; la richiesta aperta e la privata non li toccano.
        assertEquals(6, CalendarLogic.seatsLeft(listOf(calendarDay()), "o1", day2, "09:00"))
        val slot = calendarDay().offers.single().slots.single()
        // With these bookings on the slot it is not free for private use.
        assertFalse(slot.privateFree)
        // The slot lists r2 and r3 but not the open r1.
        assertEquals(listOf("r2", "r3"), calendarDay().offers.single().bookings.map { it.id })
        call("requests/r1/confirm", "POST")
        // Once confirmed, r1's 3 shared guests are held too: 6 − 3 = 3.
        assertEquals(3, CalendarLogic.seatsLeft(listOf(calendarDay()), "o1", day2, "09:00"))
    }

    @Test
    fun aClosureReportsThePaidBookingsItCoversAndClosesTheDay() {
        // The closure runs from day 1 to day 3, so it covers day 2.
        val body = """{"offerId": "o1", "from": "${DemoSeed.dayKey(1, now)}", "to": "${DemoSeed.dayKey(3, now)}", "reason": "Meteo"}"""
        val (_, reply) = call("closures", "POST", body)
        // Only BK-2, the booking with its deposit paid, is reported as a conflict; the unpaid r3
        // and the open r1 are not.
        assertEquals(Json.parseToJsonElement("""[{"ref": "BK-2", "date": "$day2"}]"""), reply["conflicts"])
        val slot = calendarDay().offers.single().slots.single()
        // The closed slot offers no shared seats.
        assertEquals(true, slot.closed)
        assertEquals(0, slot.sharedLeft)
        // The day stays Bookings, since bookings take precedence over closed.
        assertEquals(DayTone.Bookings, CalendarLogic.tone(calendarDay()))

        // The closure is deleted by the id returned when it was created, passed as a query
        // parameter.
        call("closures", "DELETE", query = mapOf("id" to (reply["id"] as JsonPrimitive).content))
        // With the closure gone the seats are back to 6.
        assertEquals(6, calendarDay().offers.single().slots.single().sharedLeft)
    }

    @Test
    fun offerPricesPauseTheOfferAndLiveCardsRefusePrices() {
        // Private tiers with nets of 55 and 35 pause the offer with "price_too_low".
        val low = call("offers/o1", "PATCH", """{"privateEnabled": true, "privateTiers": [{"maxGuests": 2, "net": 55}, {"maxGuests": 4, "net": 35}]}""").second
        assertEquals(JsonPrimitive("paused"), low["status"])
        assertEquals(JsonPrimitive("price_too_low"), low["pauseReason"])
        // This change is expected to leave the offer paused for "no_mode_enabled".
        assertEquals(JsonPrimitive("no_mode_enabled"), call("offers/o1", "PATCH", """{"privateEnabled": false}""").second["pauseReason"])
        // Setting shared explicitly on, with private off, publishes the offer again and clears the
        // pause reason.
        val ok = call("offers/o1", "PATCH", """{"sharedEnabled": true, "privateEnabled": false}""").second
        assertEquals(JsonPrimitive("published"), ok["status"])
        assertEquals(JsonNull, ok["pauseReason"])

        // On a liveEditable card a price field makes the whole change fail with 422
        // "prices_on_offer".
        val (refused, error) = call("experiences/e1", "PATCH", """{"title": "Nuovo", "netAdult": 5}""")
        assertEquals(422, refused)
        assertEquals(JsonPrimitive("prices_on_offer"), error["error"])
        // Creating with submit gives 201 and a card in "pending_review".
        val (created, reply) = call("experiences", "POST", """{"title": "Nuova", "submit": true}""")
        assertEquals(201, created)
        val card = reply["experience"]!!.jsonObject
        assertEquals(JsonPrimitive("pending_review"), card["status"])
        // The submit flag is not stored on the card.
        assertFalse("submit" in card)
        val titles = call("account").second["experiences"]!!.jsonArray.map { it.jsonObject["title"] }
        // The new card is listed first, ahead of the seeded one.
        assertEquals(listOf(JsonPrimitive("Nuova"), JsonPrimitive("Kayak")), titles)
    }

    @Test
    fun seedPlaceholdersFollowRomeDaysAndTheClock() {
        // 22:30 UTC è già il giorno dopo a Roma.
        val late = Instant.parse("2026-05-09T22:30:00.123456Z")
        // In May Rome is two hours ahead of UTC, so 22:30Z is already 00:30 on 10 May, and @day0
        // is that date.
        assertEquals("2026-05-10", DemoSeed.placeholder("@day0", late, ""))
        assertEquals("2026-05-09", DemoSeed.placeholder("@day-1", late, ""))
        // A placeholder whose offset cannot be read is returned unchanged.
        assertEquals("@dayX", DemoSeed.placeholder("@dayX", late, ""))
        // Hours may be fractional: 22:30 + 1.5 h is 00:00 the next day, and the instant keeps only
        // milliseconds (.123 of .123456).
        assertEquals("2026-05-10T00:00:00.123Z", DemoSeed.placeholder("@now1.5h", late, ""))
        // A negative offset goes back: 22:30 − 2 h is 20:30.
        assertEquals("2026-05-09T20:30:00.123Z", DemoSeed.placeholder("@now-2h", late, ""))
        // "@img:" becomes the base followed by "demo-", the name and ".png".
        assertEquals("file:///demo/demo-beach.png", DemoSeed.placeholder("@img:beach", late, "file:///demo/"))
        assertEquals("ciao", DemoSeed.placeholder("ciao", late, ""))
        // resolve walks maps and lists, replacing placeholders in keys as well as values and
        // leaving non-strings such as 3 alone.
        val resolved = DemoSeed.resolve(mapOf("@day1" to listOf("@img:a", 3)), late, "/") as Map<*, *>
        assertEquals(mapOf("2026-05-11" to listOf("/demo-a.png", 3)), resolved)
        // A null input resolves to null.
        assertNull(DemoSeed.resolve(null, late, ""))
    }
}
