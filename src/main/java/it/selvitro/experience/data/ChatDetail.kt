package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * Booking chat: its header data and the list of messages.
 */
@Serializable
data class ChatDetail(
    val title: String? = null,
    val kind: String? = null,
    val closed: Boolean,
    val booking: ChatBookingInfo? = null,
    /** Read position of the other party; not a message timestamp. */
    val otherReadUpTo: String? = null,
    val messages: List<ChatMessage>,
)
