package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/** Fascia privata per numero di persone. */
@Serializable data class PrivateTier(val maxGuests: Int, val net: Double)
