/*
 * Holds one problem reported on a recap; every field is optional.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class RecapProblem(
    val serviceId: String? = null,
    val note: String? = null,
    val at: String? = null,
)
