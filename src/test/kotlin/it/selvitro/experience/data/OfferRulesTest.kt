/*
 * The rules of a card's review and live edit, of the prices form and of the external-service form.
 */
package it.selvitro.experience.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Checks rule objects that need no Android or network. ReviewRules.checks returns one ReviewCheck
 * per rule, and failing keeps the ones that are not ok. LiveEdit compares an original draft with
 * an edited one. PricesForm and ExtForm turn text fields either into a single error message
 * through problem() or into a typed request through body(). The full draft passes every review
 * check, so each assertion copies it with one field broken and expects exactly that rule's key.
 * The problem() tests expect the message of the first failing rule, in Italian.
 */
class OfferRulesTest {

    /** Una scheda che supera ogni controllo di revisione. */
    private val full = ExperienceDraft(
        title = "Kayak al tramonto tra le grotte di Siracusa", description = "parola ".repeat(150),
        duration = "90", meetingPoint = "Porto piccolo", privateNet = "120", maxGroup = "8",
        shortDescription = "Breve ".repeat(25), steps = (1..3).map { ExperienceStep(title = "Tappa $it") },
        highlights = listOf("a", "b", "c", "d"), included = listOf("Guida"),
        faq = (1..3).map { ExperienceFAQ("D$it", "R$it") }, images = (1..5).map { "img$it" },
        imageAlts = (1..5).associate { "img$it" to "Foto $it" }, cancellationPolicy = "flexible",
    )

    /**
     * A published experience in which only the description takes part in the duplicate check;
     * every other field is null or empty.
     */
    private fun sibling(description: String) = Experience(
        id = "e9", title = "Altra", description = description, category = null, durationMinutes = null,
        languages = emptyList(), meetingPoint = null, included = null, excluded = null, maxParticipants = null,
        bookingMode = "private", netAdult = null, netGroup = null, images = emptyList(), highlights = null,
        shortDescription = null, steps = null, faq = null, imageAlts = null, cancellationPolicy = null,
        sourceLocale = null, locationSlug = null, completeness = null, status = "published", editable = true,
    )

    /**
     * Keeps the checks that fail, in the order checks returns them, so an assertion can compare
     * whole lists.
     */
    private fun failing(d: ExperienceDraft, siblings: List<Experience> = emptyList()) =
        ReviewRules.checks(d, siblings).filter { !it.ok }

    @Test
    fun reviewChecksPassAFullCardAndFlagEachBreak() {
        assertEquals(emptyList<ReviewCheck>(), failing(full))
        assertEquals(listOf("titleCaps"), failing(full.copy(title = full.title.uppercase())).map { it.key })
        assertEquals(listOf("mealsIncluded"), failing(full.copy(included = listOf("Pranzo tipico"))).map { it.key })
        // Alla cucina i pasti inclusi sono concessi.
        assertEquals(emptyList<ReviewCheck>(), failing(full.copy(included = listOf("Pranzo tipico"), category = ExperienceCategory.Cooking)))
        // Besides the key and ok flag, the check carries counts: dropping the alt for img5 leaves
        // 4 described images out of 5.
        assertEquals(listOf(ReviewCheck("imageAlts", false, 4, 5)), failing(full.copy(imageAlts = full.imageAlts - "img5")))
        // Stessa descrizione a meno di maiuscole e spazi: duplicato.
        assertEquals(listOf("duplicate"), failing(full, listOf(sibling("  PAROLA   " + full.description.drop(7)))).map { it.key })
        // An empty sibling description does not count as a duplicate of the card.
        assertEquals(emptyList<ReviewCheck>(), failing(full, listOf(sibling(""))))
    }

    @Test
    fun missingLineCountsWhatIsLeft() {
        val items = listOf(
            CompletenessItem("description", 120, 150), CompletenessItem("faq", 3, 3),
            CompletenessItem("images", 6, 5), CompletenessItem("boh", 0, 1),
        )
        // Each item is listed in order. Description shows the words left, 150 − 120 = 30. Images
        // never go below zero, so 5 − 6 gives 0. FAQ appears by its label alone, and the unknown
        // key boh stays as written.
        assertEquals("30 parole di descrizione, FAQ, 0 foto, boh", ReviewRules.missingLine(items))
    }

    @Test
    fun liveEditSendsOnlyChangedKeysAndReportsOnlyNewFailures() {
        val original = ExperienceDraft(title = "Tour", privateNet = "100")
        val edited = original.copy(title = "Tour di Roma", privateNet = "150", cancellationPolicy = "flexible")
        val changes = LiveEdit.changes(original, edited)
        // privateNet changed as well but is not among the keys, so the price field is not sent by
        // a live edit.
        assertEquals(setOf("title", "cancellationPolicy"), changes.keys)
        assertEquals(JsonPrimitive("Tour di Roma"), changes["title"])

        // Le foto mancavano già: solo il titolo accorciato è un regresso.
        val noPhotos = full.copy(images = emptyList(), imageAlts = emptyMap())
        // The photos already failed in the original, so they are not reported; only the title, now
        // shorter, is a new failure.
        val regressions = LiveEdit.regressions(noPhotos, noPhotos.copy(title = "Tour"), emptyList())
        assertEquals(listOf("title"), regressions.map { it.key })
    }

    /**
     * This form passes every price rule; each case below breaks one field.
     */
    private val prices = PricesForm(
        sharedEnabled = true, sharedNet = "25", sharedSeats = "10", privateEnabled = true,
        tiers = listOf(PricesForm.Tier("2", "50"), PricesForm.Tier("4", "80")),
    )

    @Test
    fun pricesProblemReportsTheFirstFailingRule() {
        assertNull(prices.problem())
        // A net of "0" counts as missing, the same as an empty one.
        assertEquals("Indica il netto a persona.", prices.copy(sharedNet = "0").problem())
        assertEquals("Indica i posti.", prices.copy(sharedSeats = "").problem())
        // A minimum of 12 exceeds the 10 seats.
        assertEquals("Il minimo di persone va da 1 ai posti del tour condiviso.", prices.copy(sharedMin = "12").problem())
        assertNull(prices.copy(sharedMin = "").problem())
        assertEquals("Ogni fascia ha persone intere e netto positivo.", prices.copy(tiers = listOf(PricesForm.Tier("2", "0"))).problem())
        assertEquals("Le fasce devono crescere di numero di persone.",
            prices.copy(tiers = listOf(PricesForm.Tier("2", "50"), PricesForm.Tier("2", "60"))).problem())
        // With both modes off, nothing else is checked, not even an invalid tier.
        assertNull(prices.copy(sharedEnabled = false, sharedNet = "", privateEnabled = false, tiers = listOf(PricesForm.Tier("x", ""))).problem())
    }

    @Test
    fun pricesBodyRoundTripsAnOfferAndClampsTheMinimum() {
        val offer = Offer(
            id = "o1", experienceId = "e1", sharedEnabled = true, sharedNet = 25.0, sharedSeats = 10,
            privateEnabled = true, privateTiers = listOf(PrivateTier(4, 80.0)), status = "published",
            pauseReason = null, weeklyTimes = null, durationMinutes = null,
        )
        val form = PricesForm.of(offer)
        // The offer sets no minimum, so the body sends 1 as sharedMinGuests.
        assertEquals(OfferPricesBody(true, 25.0, 10, 1, true, listOf(PrivateTier(4, 80.0))), form.body())
        // An offer without tiers still gives the form one blank tier row to fill.
        assertEquals(listOf(PricesForm.Tier("", "")), PricesForm.of(offer.copy(privateTiers = emptyList())).tiers)
        // The minimum of 9 is clamped to the 6 seats, the unparsable tier "x" is dropped, and the
        // comma decimal "45,5" becomes 45.5.
        val clamped = form.copy(sharedSeats = "6", sharedMin = "9", tiers = listOf(PricesForm.Tier("x", "1"), PricesForm.Tier("3", "45,5"))).body()
        assertEquals(6, clamped.sharedMinGuests)
        assertEquals(listOf(PrivateTier(3, 45.5)), clamped.privateTiers)
        // With private off, the body sends an empty tier list instead of the form's tiers.
        assertEquals(emptyList<PrivateTier>(), form.copy(privateEnabled = false).body().privateTiers)
    }

    /**
     * Passes every check even with a dotted time and a padded guest count, which body()
     * normalizes.
     */
    private val ext = ExtForm(offerId = "o1", date = "2026-05-09", time = "9.05", guests = " 3 ", price = "45,5")

    @Test
    fun extProblemReportsTheFirstFailingRule() {
        assertNull(ext.problem())
        assertEquals("Scegli l'esperienza.", ext.copy(offerId = "").problem())
        // "9.05" is accepted but "9.5" is not, so minutes need two digits.
        assertEquals("Scrivi l'ora come 10:00.", ext.copy(time = "9.5").problem())
        assertEquals("Indica quante persone, da 1 a 500.", ext.copy(guests = "501").problem())
        assertEquals("Indica il prezzo.", ext.copy(price = "").problem())
        // A price of zero is allowed; only an empty price is a problem.
        assertNull(ext.copy(price = "0").problem())
        assertEquals("L'importo da incassare non è valido.", ext.copy(balance = "-3").problem())
        assertEquals("Il costo del collega non è valido.", ext.copy(operatorId = "op1", cost = "x").problem())
        // The colleague's cost is checked only when operatorId is set.
        assertNull(ext.copy(cost = "x").problem())
    }

    @Test
    fun extBodyNormalizesAndCarriesTheOverbookConfirmation() {
        // Expected results: time "9.05" becomes "09:05", " 3 " becomes 3, the cost is dropped
        // without an operator, a blank name becomes null, "45,5" becomes 45.5, and the notes are
        // trimmed.
        val body = ext.copy(cost = "20", guestName = "  ", notes = " Nota ").body(confirm = true)
        assertEquals("09:05", body.time)
        assertEquals(3, body.guests)
        assertNull(body.externalOperatorCost)
        assertNull(body.guestName)
        assertEquals(45.5, body.price, 0.0)
        assertNull(body.balanceAmount)
        assertEquals("Nota", body.notes)
        val json = body.toJson()
        assertEquals(JsonPrimitive(true), json["confirmOverbook"])
        // toJson writes a null field as an explicit JsonNull rather than leaving the key out.
        assertEquals(JsonNull, json["guestName"])
        assertEquals(20.0, ext.copy(operatorId = "op1", cost = "20").body().externalOperatorCost!!, 0.0)
        // Without confirm, the JSON still carries confirmOverbook, set to false.
        assertEquals(JsonPrimitive(false), ext.body().toJson()["confirmOverbook"])
    }
}
