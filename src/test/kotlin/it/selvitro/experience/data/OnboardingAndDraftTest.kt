/*
 * The onboarding form's steps, payload and saved copy, the experience draft's problems and body,
 * and sign-up's outcomes.
 */
package it.selvitro.experience.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * Tests the onboarding wizard and the experience draft without a backend. OnboardingForm is
 * immutable: next() returns a copy on the following step only when problems() for the current step
 * is empty, and otherwise returns the same instance. toSaved and fromSaved store and restore it.
 * payload().toJson() builds the sign-up request. ExperienceDraft checks its fields by the enabled
 * booking modes and builds a typed body. signUp takes a register call and a login call as suspend
 * lambdas and maps their results to a SignUpOutcome.
 */
class OnboardingAndDraftTest {

    /**
     * A form that passes the Activity step; the padded name and email exercise trimming, and the
     * blank phone is left out of the payload.
     */
    private val activity = OnboardingForm(
        firstName = "Anna", lastName = " Bianchi ", email = " Anna@Example.IT ", password = "12345678",
        businessName = "Kayak Srl", vatNumber = "IT0123", phone = "  ",
    )

    /** Una bozza completa: solo privata, senza posti condivisi. */
    private val draft = ExperienceDraft(
        title = "Tour di Roma", description = "x".repeat(80), duration = "90", meetingPoint = "Piazza",
        privateNet = "120,50", maxGroup = "8",
    )

    @Test
    fun stepsCheckOnlyTheCurrentStepAndWalkForwardAndBack() {
        val empty = OnboardingForm()
        assertEquals(listOf(
            "Scrivi nome e cognome.", "Scrivi un'email valida.", "La password deve avere almeno 8 caratteri.",
            "Scrivi il nome dell'attività.", "Scrivi la partita IVA.",
        ), empty.problems())
        // assertSame shows that a failed next, and back on the first step, return the same object
        // rather than an equal copy.
        assertSame(empty, empty.next())
        assertSame(empty, empty.back())

        val categories = activity.next()
        assertEquals(OnboardingStep.Categories, categories.step)
        // With no category chosen, next stays on Categories.
        assertEquals(OnboardingStep.Categories, categories.next().step)
        // Trekking scelto per primo, ma la bozza prende la prima tipologia nell'ordine dell'enum.
        val zone = categories.copy(categories = setOf(ExperienceCategory.Trekking, ExperienceCategory.Cooking)).next()
        assertEquals(listOf("Indica la zona in cui lavori."), zone.problems())
        val experience = zone.copy(area = "Roma").next()
        assertEquals(OnboardingStep.Experience, experience.step)
        // Cooking is picked although Trekking was added first, so the choice follows enum order,
        // not set order.
        assertEquals(ExperienceCategory.Cooking, experience.draft.category)
        assertEquals(OnboardingStep.Experience, experience.next().step)
        // With addExperience false, next leaves Experience without checking the empty draft.
        val review = experience.copy(addExperience = false).next()
        assertEquals(listOf("Accetta Termini e Privacy per continuare."), review.problems())
        val accepted = review.copy(termsAccepted = true)
        // On the last step, next returns the same instance even when there are no problems.
        assertSame(accepted, accepted.next())
        // Indietro non valida: si torna anche da una bozza incompleta.
        assertEquals(OnboardingStep.Experience, review.back().step)
    }

    @Test
    fun savedFormDropsThePasswordAndRestartsAtActivity() {
        val saved = activity.copy(step = OnboardingStep.Zone, categories = setOf(ExperienceCategory.Kayak)).toSaved()
        // The saved text must not contain the password.
        assertFalse(saved.contains("12345678"))
        val restored = OnboardingForm.fromSaved(saved)
        // A restore always restarts at Activity, where the missing password shows up again as the
        // only problem.
        assertEquals(OnboardingStep.Activity, restored.step)
        assertEquals(setOf(ExperienceCategory.Kayak), restored.categories)
        assertEquals(listOf("La password deve avere almeno 8 caratteri."), restored.problems())
    }

    @Test
    fun payloadTrimsNormalizesAndLeavesOutASkippedExperience() {
        val form = activity.copy(
            categories = setOf(ExperienceCategory.Trekking, ExperienceCategory.Cooking), area = " Roma ",
            directEnabled = true, threshold = ThresholdOption.H48, termsAccepted = true, addExperience = false,
        )
        val json = form.payload().toJson()
        // Keys come in this order, and firstExperience is absent because the experience was
        // skipped.
        assertEquals(listOf("account", "company", "categories", "zone", "directBooking", "termsAccepted"), json.keys.toList())
        val account = json["account"]!!.jsonObject
        // The email is trimmed and lowercased, and the last name is trimmed.
        assertEquals(JsonPrimitive("anna@example.it"), account["email"])
        assertEquals(JsonPrimitive("Bianchi"), account["lastName"])
        // A blank phone and an unset city are left out, not sent as empty strings.
        assertFalse("phone" in account)
        assertFalse("city" in json["company"]!!.jsonObject)
        // Categories are written in lowercase, Cooking before Trekking, the same order the draft's
        // category used.
        assertEquals(listOf("cooking", "trekking"), json["categories"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertEquals(JsonPrimitive("Roma"), json["zone"]!!.jsonObject["area"])
        // ThresholdOption.H48 is sent as the number 48.
        assertEquals(JsonPrimitive(48), json["directBooking"]!!.jsonObject["autoAcceptHours"])

        val first = form.copy(addExperience = true, draft = draft).payload().toJson()["firstExperience"]!!.jsonObject
        assertEquals(JsonPrimitive(true), first["submit"])
        assertFalse("images" in first)
        // The draft is private only, so "120,50" goes to netGroup as 120.5 while netAdult is sent
        // as an explicit null.
        assertEquals(JsonPrimitive(120.5), first["netGroup"])
        assertEquals(JsonNull, first["netAdult"])
    }

    @Test
    fun draftProblemsFollowTheEnabledModes() {
        // An empty draft lists every missing field in this order, with private pricing required by
        // default.
        assertEquals(listOf(
            "Scrivi un titolo di almeno 5 caratteri.", "Scrivi una descrizione di almeno 80 caratteri.",
            "Indica la durata in minuti.", "Indica il punto d'incontro.", "Indica il netto del gruppo.",
            "Indica quante persone al massimo.",
        ), ExperienceDraft().problems())
        assertEquals(emptyList<String>(), draft.problems())
        // With both modes off, the mode problem replaces the price and size problems.
        assertEquals(listOf("Attiva condivisa o privata."), draft.copy(privateEnabled = false).problems())
        // Con la condivisa accesa i posti bastano: il massimo del gruppo non serve.
        assertEquals(listOf("Indica il netto a persona.", "Indica i posti."),
            draft.copy(sharedEnabled = true, sharedNet = "abc", seats = "0", maxGroup = "").problems())
    }

    @Test
    fun draftBodyTypesCleansAndPicksModeAndCapacity() {
        val d = draft.copy(
            sharedEnabled = true, sharedNet = "12,5", seats = "12", privateEnabled = false,
            languages = setOf("en", "xx", "it"), images = listOf("a", "b"),
            imageAlts = mapOf("a" to "Alt A", "b" to " ", "c" to "Alt C"),
            highlights = listOf(" Tramonto ", "  "), steps = listOf(ExperienceStep(title = " "), ExperienceStep(title = "Partenza")),
            faq = listOf(ExperienceFAQ("Serve?", ""), ExperienceFAQ("Quando?", "Sempre")),
        )
        val body = d.body(submit = false, includeImages = false)
        // The unknown code "xx" is dropped and "it" comes first even though the set lists "en"
        // first.
        assertEquals(listOf("it", "en"), body.languages)
        // Capacity comes from the 12 seats when maxPersons is empty; with maxPersons "30", that
        // value wins.
        assertEquals(12, body.maxParticipants)
        assertEquals("shared", body.bookingMode)
        assertEquals(12.5, body.netAdult!!, 0.0)
        assertEquals(null, body.netGroup)
        assertEquals(null, body.images)
        // Alts are kept only for listed images with non-blank text, so "b" and "c" are dropped.
        assertEquals(mapOf("a" to "Alt A"), body.imageAlts)
        assertEquals(listOf("Tramonto"), body.highlights)
        assertEquals(listOf("Partenza"), body.steps!!.map { it.title })
        // Blank highlights and steps are dropped, and so is a FAQ with an empty answer.
        assertEquals(listOf("Quando?"), body.faq!!.map { it.q })
        assertEquals(listOf("a", "b"), d.body(null, includeImages = true).images)
        assertEquals(30, d.copy(maxPersons = "30").body(null, false).maxParticipants)
        // Né privata né condivisa, ma con una fascia: resta privata.
        val tiers = d.copy(sharedEnabled = false, groupTiers = listOf(PrivateTier(4, 90.0)))
        // A tier on its own keeps bookingMode private.
        assertEquals("private", tiers.body(null, false).bookingMode)

        val json = body.toJson()
        // In the JSON, the null netGroup is an explicit JsonNull, and images is absent because the
        // body left it null.
        assertEquals(JsonNull, json["netGroup"])
        assertEquals(JsonPrimitive(12.5), json["netAdult"])
        assertFalse("images" in json)
    }

    @Test
    fun signUpMapsEachResultPairToItsOutcome() = runBlocking {
        val taken = ApiError.Http(409, "email_taken", "Email già registrata.")
        val fail: suspend () -> Unit = { throw IOException("login") }
        val ok: suspend () -> Unit = {}
        // First lambda registers, second logs in. Both succeed: LoggedIn. Login fails after
        // registration: LoginLater.
        assertEquals(SignUpOutcome.LoggedIn, signUp(ok, ok))
        assertEquals(SignUpOutcome.LoginLater, signUp(ok, fail))
        // A 409 email_taken still tries to log in. If login works the user is LoggedIn; otherwise
        // the server's message is returned in EmailTaken.
        assertEquals(SignUpOutcome.LoggedIn, signUp({ throw taken }, ok))
        assertEquals(SignUpOutcome.EmailTaken("Email già registrata."), signUp({ throw taken }, fail))
        var logins = 0
        // The logins counter proves that login is never tried after a network failure.
        val failed = signUp({ throw IOException("rete") }, { logins++ })
        assertEquals(SignUpOutcome.Failed("Nessuna connessione a internet."), failed)
        assertEquals(0, logins)
        // Un altro errore HTTP non prova l'accesso.
        assertEquals(SignUpOutcome.Failed("Errore del server, riprova."), signUp({ throw ApiError.Http(500, "boom", null) }, { logins++ }))
        assertEquals(0, logins)
    }
}
