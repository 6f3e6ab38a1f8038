/*
 * Defines a serializable offer record linked to a job, with a net amount and status.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * Only fields without defaults must be present when decoding.
 */
@Serializable
data class MyGaraOffer(
    val jobId: String,
    val offerId: String,
    val inventoryId: String? = null,
    val net: Double,
    val status: String,
    val lossReason: String? = null,
    val summary: String? = null,
    val origin: String? = null,
    val partnerName: String? = null,
    val maxNet: Double? = null,
)
