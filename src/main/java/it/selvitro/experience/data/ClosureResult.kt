package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/** Esito della chiusura: `ok`, `id` e gli eventuali `conflicts`. */
@Serializable
data class ClosureResult(
    val ok: Boolean,
    val id: String,
    val conflicts: List<ClosureConflict>,
)
