package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/** Esito del salvataggio: le informazioni dal vivo, se presenti. */
@Serializable
data class LiveSaveResult(
    val live: LiveInfo? = null,
)
