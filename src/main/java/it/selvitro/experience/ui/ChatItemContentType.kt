/*
 * Looks up items[index] in the captured list and passes that message to contentType, whose null
 * result is returned unchanged.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ChatMessage

// Converte il tipo di contenuto per elemento in uno per indice della lista.
class ChatItemContentType(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
