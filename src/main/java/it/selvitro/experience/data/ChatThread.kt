/*
 * Serializable chat thread summary: unread and closed are required, while preview, last-message
 * time and booking link default to null.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatThread(
    val id: String,
    val kind: String,
    val title: String,
    val lastMessagePreview: String? = null,
    val lastMessageAt: String? = null,
    val unread: Boolean,
    val closed: Boolean,
    val bookingId: String? = null,
)
