/*
 * Serializable live state whose defaults fill fields missing from decoded input.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class LiveInfo(
    val translated: Int = 0,
    val translationPending: Boolean = false,
)
