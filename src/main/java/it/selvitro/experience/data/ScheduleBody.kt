/*
 * Holds a weekly timetable with seats, duration and resources, and serializes it to a JSON object.
 */
package it.selvitro.experience.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement

data class ScheduleBody(
    val weekly: Map<String, List<String>>,
    val seats: Int?,
    val duration: Int?,
    val resourceIds: List<String>?,
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("weekly_times", bkJson.encodeToJsonElement(weekly))
        // Null seats or duration still write their key as JSON null, while a null resourceIds
        // omits its key.
        put("shared_seats", JsonPrimitive(seats))
        put("duration_minutes", JsonPrimitive(duration))
        resourceIds?.let { put("resourceIds", bkJson.encodeToJsonElement(it)) }
    }
}
