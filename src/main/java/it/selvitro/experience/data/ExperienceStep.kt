/*
 * Serializable description of one experience step: required title, optional time and description.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class ExperienceStep(val time: String? = null, val title: String, val description: String? = null)
