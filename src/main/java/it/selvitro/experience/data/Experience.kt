package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * With the default decoder settings, only groupTiers and liveEditable may be absent from the
 * input, because they alone have defaults; every other key must be present, though nullable ones
 * may hold null.
 */
@Serializable
data class Experience(
    val id: String,
    val title: String,
    val description: String,
    val category: String?,
    val durationMinutes: Int?,
    val languages: List<String>,
    val meetingPoint: String?,
    val included: List<String>?,
    val excluded: List<String>?,
    val maxParticipants: Int?,
    val bookingMode: String,
    val netAdult: Double?,
    val netGroup: Double?,
    val groupTiers: List<PrivateTier>? = null,
    val images: List<String>,
    val highlights: List<String>?,
    val shortDescription: String?,
    val steps: List<ExperienceStep>?,
    val faq: List<ExperienceFAQ>?,
    val imageAlts: Map<String, String>?,
    val cancellationPolicy: String?,
    val sourceLocale: String?,
    val locationSlug: String?,
    val completeness: Completeness?,
    val status: String,
    val editable: Boolean,
    val liveEditable: Boolean? = null
) {
    /**
     * The value is recomputed from status on each read and is not serialized. Matching is exact
     * and case-sensitive, so "Published" or "draft" give false.
     */
    val isOnline get() = status == "published" || status == "active"
}
