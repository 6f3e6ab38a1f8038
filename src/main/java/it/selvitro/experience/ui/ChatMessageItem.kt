/*
 * Renders the message at index as a plain Bubble or, when it carries a recap, as a RecapCard.
 * Recap edits are patched into the shared detail state in place, while an invalidation launches a
 * full reload of the thread in scope.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ChatDetail
import it.selvitro.experience.data.ChatMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ChatMessageItem(
    items: List<ChatMessage>,
    index: Int,
    reading: Dp,
    scope: CoroutineScope,
    api: ApiClient,
    detail: MutableState<ChatDetail?>,
    threadId: MutableState<String?>,
) {
    val message = items[index]
    // The item fills the available width but never grows past reading, and its content is aligned
    // top-left.
    Box(Modifier.widthIn(max = reading).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        val recap = message.recap
        if (recap == null) {
            Bubble(message)
        } else {
            RecapCard(
                recap = recap,
                sentAt = message.createdAt,
                onUpdate = { updated ->
                    detail.value = detail.value?.let { d ->
                        d.copy(
                            messages = d.messages.map { m ->
                                if (m.id == message.id) m.copy(recap = updated) else m
                            },
                        )
                    }
                },
                onStale = { scope.launch { reload(threadId, api, detail) } },
            )
        }
    }
}
