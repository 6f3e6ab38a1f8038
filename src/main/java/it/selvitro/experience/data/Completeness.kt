/*
 * Serializable pair of a percent value and the list of missing completeness items.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class Completeness(
    val percent: Int,
    val missing: List<CompletenessItem>,
)
