package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/** Saldo con un collega. */
@Serializable
data class ColleagueBalance(
    val id: String,
    val name: String,
    val count: Int,
    val due: Double,
    val open: Int,
    val openDue: Double,
)
