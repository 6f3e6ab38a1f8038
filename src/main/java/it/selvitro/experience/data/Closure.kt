/*
 * Serializable closure of an offer between two string bounds; reason defaults to null.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class Closure(
    val id: String,
    val offerId: String,
    val from: String,
    val to: String,
    val reason: String? = null,
)
