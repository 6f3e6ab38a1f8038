/*
 * Defines the serializable body for an experience and converts it into a JSON object where the
 * four nullable numeric fields always appear, as JSON null when the encoder leaves them out.
 */
package it.selvitro.experience.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Property names become JSON keys through bkJson, so renaming durationMinutes, maxParticipants,
 * netAdult or netGroup also requires updating the key list in toJson.
 */
@Serializable
data class ExperienceBody(
    val title: String,
    val description: String,
    val category: String,
    val durationMinutes: Int?,
    val languages: List<String>,
    val meetingPoint: String,
    val maxParticipants: Int?,
    val bookingMode: String,
    val netAdult: Double?,
    val netGroup: Double?,
    val images: List<String>?,
    val shortDescription: String?,
    val highlights: List<String>?,
    val steps: List<ExperienceStep>?,
    val faq: List<ExperienceFAQ>?,
    val imageAlts: Map<String, String>?,
    val included: List<String>?,
    val excluded: List<String>?,
    val sourceLocale: String?,
    val cancellationPolicy: String?,
    val submit: Boolean?
) {
    fun toJson(): JsonObject {
        val json = bkJson.encodeToJsonElement(this).jsonObject
        // These keys are always present; they default to explicit nulls when the encoded object omits them.
        val allNulls = listOf("durationMinutes", "maxParticipants", "netAdult", "netGroup")
            .associateWith { JsonNull }
        // Map plus lets later entries win, so encoded values replace the nulls: netAdult = 12.5
        // stays 12.5, while an omitted netGroup becomes null.
        return JsonObject(allNulls + json)
    }
}
