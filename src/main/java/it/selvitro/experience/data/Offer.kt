/*
 * Holds one serializable offer record with optional shared-seat pricing, private tiers, status,
 * pause reason, weekly times and duration.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * Only sharedMinGuests has a default, so it alone may be left out when constructing an Offer.
 */
@Serializable
data class Offer(
    val id: String,
    val experienceId: String?,
    val sharedEnabled: Boolean,
    val sharedNet: Double?,
    val sharedSeats: Int?,
    val sharedMinGuests: Int? = null,
    val privateEnabled: Boolean,
    val privateTiers: List<PrivateTier>,
    val status: String,
    val pauseReason: String?,
    val weeklyTimes: Map<String, List<String>>?,
    val durationMinutes: Int?
)
