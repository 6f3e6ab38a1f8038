/*
 * Serializable decision outcome with optional refunded, manual and customer counts.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class DepartureDecisionResult(val state: String, val refunded: Int? = null, val manual: Int? = null, val customers: Int? = null)
