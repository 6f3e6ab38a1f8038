package it.selvitro.experience.data

import kotlinx.serialization.Serializable

// Partial config save: `{ "enabled": { "experience": <flag> } }`.
@Serializable
data class DirectBookingPatch(val enabled: Map<String, Boolean>)
