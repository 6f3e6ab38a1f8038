/*
 * Holds every input of a five-step onboarding as one immutable value and turns it into the submit
 * payload. Each edit produces a copy. next validates only the current step through problems before
 * moving forward, while back moves without any check. payload trims and normalizes the collected
 * fields, and toSaved and fromSaved round-trip the state as JSON, restarting at the first step
 * because the password is never stored.
 */
package it.selvitro.experience.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Stato multi-step dell'onboarding esperienze: contiene
 * tutti gli input delle fasi (identità soggettiva + azienda + categorie + zona + soglia +
 * prima esperienza opzionale + accettazione legal). Pure UI state: niente side effect,
 * niente I/O.
 *
 * Validazione: [problems] è pura e ritorna la lista di messaggi (vuota = tutto OK) così
 * la view può mostrare il primo errore senza duplicare regole. [canAdvance] è il wrapper
 * boolean; [next]/[back] sono le pure state transitions, nessun hidden mutable state.
 *
 * [password] è `@Transient`: NON si serializza mai. Al ripristino di un salvataggio torna
 * vuota e l'utente dovrà reinserirla.
 */
@Serializable
data class OnboardingForm(
    val step: OnboardingStep = OnboardingStep.Activity,
    // 1 · Attività
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    @Transient val password: String = "",
    val phone: String = "",
    val businessName: String = "",
    val vatNumber: String = "",
    val city: String = "",
    // 2 · Categorie
    val categories: Set<ExperienceCategory> = emptySet(),
    // 3 · Vendita diretta
    val area: String = "",
    val directEnabled: Boolean = false,
    val threshold: ThresholdOption = ThresholdOption.D14,
    // 4 · Prima esperienza (opzionale)
    val addExperience: Boolean = true,
    val draft: ExperienceDraft = ExperienceDraft(),
    // 5 · Riepilogo
    val termsAccepted: Boolean = false,
) {

    // ── Validazione (pura) ──

    /** Lista dei problemi nello step [s] (default = step corrente). Vuota = step OK. */
    fun problems(s: OnboardingStep = step): List<String> = when (s) {
        // Every failing rule is added in this order, so the first message the view shows belongs
        // to the first field checked. The email test only needs an "@" and a "." somewhere, so
        // "a.b@c" passes. Phone and city are never checked.
        OnboardingStep.Activity -> buildList {
            if (firstName.isBlank() || lastName.isBlank()) add(t("Scrivi nome e cognome."))
            val e = email.trim()
            if (!e.contains("@") || !e.contains(".")) add(t("Scrivi un'email valida."))
            if (password.length < 8) add(t("La password deve avere almeno 8 caratteri."))
            if (businessName.isBlank()) add(t("Scrivi il nome dell'attività."))
            if (vatNumber.isBlank()) add(t("Scrivi la partita IVA."))
        }
        OnboardingStep.Categories -> if (categories.isEmpty()) listOf(t("Scegli almeno una tipologia.")) else emptyList()
        OnboardingStep.Zone -> if (area.isBlank()) listOf(t("Indica la zona in cui lavori.")) else emptyList()
        // When the user skips the first experience, the draft is ignored entirely, even if it is
        // half filled.
        OnboardingStep.Experience -> if (addExperience) draft.problems() else emptyList()
        OnboardingStep.Review -> if (!termsAccepted)
            listOf(t("Accetta Termini e Privacy per continuare.")) else emptyList()
    }

    /**
     * Only the current step is checked, so an earlier step left invalid after going back is not
     * re-validated here.
     */
    fun canAdvance(): Boolean = problems().isEmpty()

    /** Transizione "Avanti": avanza se canAdvance e c'è uno step successivo. Inoltre, entrando
     *  nello step Esperienza, se la categoria corrente non è tra quelle scelte la riporta alla
     *  prima categoria disponibile. */
    fun next(): OnboardingForm {
        // The end check comes before validation. On Review, ordinal + 1 falls outside entries,
        // getOrNull yields null, and the same instance is returned even when the terms are
        // accepted.
        val n = OnboardingStep.entries.getOrNull(step.ordinal + 1) ?: return this
        if (!canAdvance()) return this
        // Reset categoria della bozza se non più scelta tra le categorie.
        val newDraft = if (n == OnboardingStep.Experience
            && draft.category !in categories
            && ExperienceCategory.entries.firstOrNull { it in categories } != null
        ) {
            // The replacement follows enum declaration order, not the order the user picked. With
            // entries declared A, B, C and the user choosing C then A, the draft gets A. The
            // firstOrNull guard above keeps first from throwing when categories is empty.
            val first = ExperienceCategory.entries.first { it in categories }
            draft.copy(category = first)
        } else draft
        return copy(step = n, draft = newDraft)
    }

    /** Transizione "Indietro": torna indietro senza validare arrivo (l'utente può "correggere"). */
    fun back(): OnboardingForm {
        // On Activity, ordinal - 1 is -1, so getOrNull returns null and the form comes back
        // unchanged.
        val p = OnboardingStep.entries.getOrNull(step.ordinal - 1) ?: return this
        return copy(step = p)
    }

    /** Assembla il payload di submit a partire dallo stato raccolto. PURA, testabile. */
    fun payload(): OnboardingPayload = OnboardingPayload(
        account = OnboardingAccount(
            email = email.trim().lowercase(),
            password = password,
            firstName = firstName.trim(),
            lastName = lastName.trim(),
            phone = phone.trim().ifEmpty { null },
        ),
        company = OnboardingCompany(
            businessName = businessName.trim(),
            vatNumber = vatNumber.trim(),
            street = null,
            city = city.trim().ifEmpty { null },
            zip = null,
            province = null,
        ),
        categories = ExperienceCategory.entries.filter { it in categories }.map { it.raw },
        zone = OnboardingZone(country = "IT", area = area.trim()),
        directBooking = DirectSettings(autoAcceptHours = threshold.hours, directBookingEnabled = directEnabled),
        firstExperience = if (addExperience) draft.body(submit = true, includeImages = false) else null,
        termsAccepted = termsAccepted,
    )

    // ── Persistenza della bozza ──

    fun toSaved(): String = bkJson.encodeToString(serializer(), this)

    /**
     * Errors thrown by decodeFromString on malformed or incompatible input are not caught here and
     * reach the caller.
     */
    companion object {
        // The step is forced back to Activity because the restored password is empty. That step's
        // eight-character rule then blocks advancing until the password is typed again.
        fun fromSaved(raw: String): OnboardingForm = bkJson
            .decodeFromString(serializer(), raw)
            .copy(step = OnboardingStep.Activity)
    }
}
