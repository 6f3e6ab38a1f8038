/*
 * Serializable pair of a status string and an optional pause reason, which is null when absent.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class OfferPricesOutcome(
    val status: String,
    val pauseReason: String?,
)
