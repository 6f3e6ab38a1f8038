package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * Risorsa con il proprio insieme di esperienze offerte (`offerIds`).
 */
@Serializable
data class Resource(
    val id: String,
    val name: String,
    val active: Boolean,
    val offerIds: List<String>? = null,
)
