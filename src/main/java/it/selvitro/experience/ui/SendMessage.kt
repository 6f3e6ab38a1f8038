/*
 * Posts text through api, clears the draft and reloads detail; failures fill error, and sending is
 * reset to false either way.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ChatDetail
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage

internal suspend fun sendMessage(
    api: ApiClient,
    text: String,
    threadId: MutableState<String?>,
    draft: MutableState<String>,
    detail: MutableState<ChatDetail?>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) = attempt {
    val id = api.send(threadId.value, text)
    // With no threadId yet, the id returned by send is stored so the reload and later sends use
    // it.
    if (threadId.value == null) threadId.value = id
    draft.value = ""
    reload(threadId, api, detail)
}.onFailure { e -> error.value = e.userMessage() }.also { sending.value = false }
