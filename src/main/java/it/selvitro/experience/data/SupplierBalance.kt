/*
 * Carries one supplier's counts and amounts as a serializable value, so kotlinx.serialization can
 * encode and decode it.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class SupplierBalance(
    val id: String,
    val name: String,
    val count: Int,
    val avere: Double,
    val dare: Double,
    val open: Int,
    val openAmount: Double,
)
