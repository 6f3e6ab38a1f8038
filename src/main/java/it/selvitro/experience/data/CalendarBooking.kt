/*
 * Holds one calendar booking as an immutable serializable record.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires fields without defaults; missing nullable ones become null.
 */
@Serializable
data class CalendarBooking(
    val id: String,
    val refCode: String? = null,
    val time: String,
    val mode: String,
    val guests: Int,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val depositPaid: Boolean,
    val netDue: Double? = null,
    val resourceId: String? = null,
)
