package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * Dati dell'azienda raccolti nell'onboarding. Tutti i campi sono obbligatori in serializzazione;
 * [street], [city], [zip] e [province] possono però valere `null`.
 */
@Serializable
data class OnboardingCompany(
    val businessName: String,
    val vatNumber: String,
    val street: String?,
    val city: String?,
    val zip: String?,
    val province: String?,
)
