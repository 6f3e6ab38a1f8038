/*
 * One message of a chat thread; a message may carry a service recap, read leniently so that a
 * recap that cannot be read does not hide the thread.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val sender: String,
    val senderName: String? = null,
    val body: String = "",
    val createdAt: String,
    val mine: Boolean = false,
    @Serializable(with = LenientRecapSerializer::class)
    val recap: ServiceRecap? = null,
)
