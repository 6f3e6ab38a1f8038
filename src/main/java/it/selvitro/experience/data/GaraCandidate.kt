/*
 * A serializable candidate record; photoUrl and listNet default to null when missing.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class GaraCandidate(
    val inventoryId: String,
    val name: String,
    val photoUrl: String? = null,
    val listNet: Double? = null,
)
