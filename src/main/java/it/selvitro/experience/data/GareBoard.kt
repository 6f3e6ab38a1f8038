package it.selvitro.experience.data

import kotlinx.serialization.Serializable

// ════════════════════════════════════════════════════════════════════════════
//  Domain — Gare
// ════════════════════════════════════════════════════════════════════════════

/** Gare aperte e mie offerte. */
@Serializable
data class GareBoard(
    val open: List<GaraCard> = emptyList(),
    val mine: List<MyGaraOffer> = emptyList(),
    val serverNow: String? = null,
)
