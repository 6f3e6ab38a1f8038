/*
 * items is fixed at construction, so index must be in range for that list or the lookup throws.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ChatMessage

// Converte la chiave per elemento in una chiave per indice della lista.
class ChatItemKey(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
