package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/** Conflitto di chiusura: {ref, date?} */
@Serializable
data class ClosureConflict(
    val ref: String,
    val date: String? = null,
)
