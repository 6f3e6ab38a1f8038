/*
 * Serializable record of one external calendar entry; guestName may be omitted and then defaults
 * to null.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarExternal(
    val id: String,
    val time: String,
    val mode: String,
    val guests: Int,
    val guestName: String? = null,
)
