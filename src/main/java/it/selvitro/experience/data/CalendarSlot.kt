package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/** Uno slot giornaliero con la sua disponibilità. */
@Serializable
data class CalendarSlot(
    val time: String,
    val configured: Boolean,
    val closed: Boolean,
    val sharedLeft: Int,
    val privateFree: Boolean,
)
