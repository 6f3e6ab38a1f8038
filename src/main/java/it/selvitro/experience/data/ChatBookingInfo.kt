package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * Booking details attached to a chat.
 *
 * Every field is nullable and defaults to null when absent.
 */
@Serializable
data class ChatBookingInfo(
    val ref: String? = null,
    val customerName: String? = null,
    val productName: String? = null,
    val subtitle: String? = null,
)
