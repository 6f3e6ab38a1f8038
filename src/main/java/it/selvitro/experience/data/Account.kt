/*
 * Describes an account as one serializable value: its state, optional profile and contact fields,
 * and lists of zones, categories and experiences.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val state: AccountState,
    val email: String?,
    val businessName: String?,
    val firstName: String?,
    val lastName: String?,
    val phone: String?,
    val vatNumber: String?,
    val city: String?,
    val zones: List<String>,
    val categories: List<String>,
    val experiences: List<Experience>
)
