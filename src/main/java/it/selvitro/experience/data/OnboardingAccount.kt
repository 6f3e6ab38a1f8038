/*
 * Serializable sign-up data, where phone is the only optional field.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingAccount(
    val email: String,
    val password: String,
    val firstName: String,
    val lastName: String,
    val phone: String?,
)
