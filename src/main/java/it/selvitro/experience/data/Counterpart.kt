/*
 * Serializable contact record: id, kind and name are required; phone, email and notes may be null,
 * and archived defaults to false.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class Counterpart(
    val id: String,
    val kind: String,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val notes: String? = null,
    val archived: Boolean = false,
)
