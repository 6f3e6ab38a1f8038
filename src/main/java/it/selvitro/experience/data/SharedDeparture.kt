/*
 * Holds one serializable departure and derives from its raw state and counts whether it awaits an
 * operator, plus its guest totals.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class SharedDeparture(
    val id: String,
    val offerId: String,
    val experienceId: String,
    val title: String,
    val date: String,
    val time: String,
    val paid: Int,
    val min: Int,
    val state: String,
    val customers: Int? = null,
    val external: Int? = null,
) {
    val awaiting: Boolean
        get() = state == "awaiting_operator"

    // Falls back to the paid count when no customer count is known.
    val refundable: Int
        get() = customers ?: paid

    /**
     * A missing external count reads as zero guests, so callers never see null here.
     */
    val externalGuests: Int
        get() = external ?: 0
}
