package it.selvitro.experience.data

import kotlinx.serialization.Serializable

// The direct-sale preference as sent over the wire.
@Serializable
data class DirectSettings(
    val autoAcceptHours: Int,
    val directBookingEnabled: Boolean,
)
