/*
 * Country and area pair that OnboardingPayload encodes under its zone key.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingZone(
    val country: String,
    val area: String,
)
