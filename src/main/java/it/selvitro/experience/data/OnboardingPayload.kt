/*
 * Builds the onboarding request body as a JsonObject assembled entry by entry, with each part
 * encoded through its generated serializer and the shared bkJson configuration. Keys come out in
 * insertion order, since buildMap keeps entry order. firstExperience is the only part encoded
 * through its own toJson rather than a serializer.
 */
package it.selvitro.experience.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Payload dell'onboarding. */
data class OnboardingPayload(
    val account: OnboardingAccount,
    val company: OnboardingCompany,
    val categories: List<String>,
    val zone: OnboardingZone,
    val directBooking: DirectSettings,
    /** Opzionale. */
    val firstExperience: ExperienceBody?,
    val termsAccepted: Boolean,
) {
    /**
     * Serializza il payload in JSON. `firstExperience` è escluso quando assente: l'oggetto viene costruito
     * a mano omettendo il campo invece di inviare `firstExperience: null`.
     */
    fun toJson(): JsonObject = JsonObject(buildMap<String, JsonElement> {
        put("account", bkJson.encodeToJsonElement(OnboardingAccount.serializer(), account))
        put("company", bkJson.encodeToJsonElement(OnboardingCompany.serializer(), company))
        // List<String> has no serializer() of its own, so the element serializer is wrapped
        // explicitly in ListSerializer.
        put("categories", bkJson.encodeToJsonElement(ListSerializer(String.serializer()), categories))
        put("zone", bkJson.encodeToJsonElement(OnboardingZone.serializer(), zone))
        put("directBooking", bkJson.encodeToJsonElement(DirectSettings.serializer(), directBooking))
        // A null experience leaves the key out entirely, so the object has six keys instead of
        // seven.
        firstExperience?.let { put("firstExperience", it.toJson()) }
        put("termsAccepted", bkJson.encodeToJsonElement(Boolean.serializer(), termsAccepted))
    })
}
