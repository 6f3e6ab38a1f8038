/*
 * Holds one job card as a serializable record; only jobId, date and pax are required, while every
 * other field has a null or empty-list default, so kotlinx.serialization can decode input that
 * omits those keys.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class GaraCard(
    val jobId: String,
    val kind: String? = null,
    val partnerName: String? = null,
    val date: String,
    val time: String? = null,
    val endTime: String? = null,
    val slot: String? = null,
    val pax: Int,
    val placeName: String? = null,
    val destinationName: String? = null,
    val mode: String? = null,
    val days: Int? = null,
    val deliveryName: String? = null,
    val note: String? = null,
    val responseDeadline: String? = null,
    val expiresAt: String? = null,
    val candidates: List<GaraCandidate> = emptyList(),
    val origin: String? = null, // "customer" = richiesta cliente
    val exclusiveUntil: String? = null,
    val maxNet: Double? = null,
) {
    /**
     * True only when origin equals "customer" exactly; null, other values or different letter case
     * give false.
     */
    val fromCustomer get() = origin == "customer"
}
