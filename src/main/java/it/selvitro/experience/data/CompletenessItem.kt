/*
 * Serializable entry pairing a string key with two counts, have and need.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class CompletenessItem(
    val key: String,
    val have: Int,
    val need: Int,
)
