package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * Domain model for an experience booking request.
 */
@Serializable
data class ExperienceRequest(
  val id: String,
  val refCode: String? = null,
  val experienceId: String? = null,
  val experienceTitle: String? = null,
  val state: RequestState,
  val date: String? = null,
  val departureTime: String? = null,
  val guests: Int,
  val guestName: String? = null,
  val guestPhone: String? = null,
  val netDue: Double? = null,
  val depositPaid: Boolean,
  val offerId: String? = null,
  val mode: String? = null,
  val respondBy: String? = null,
  val message: String? = null,
  val hostResponse: String? = null,
  val createdAt: String? = null
)
