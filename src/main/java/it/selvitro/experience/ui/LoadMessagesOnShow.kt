/*
 * Suspends while messagesScreenLoad runs, handing it the caller's loading, threads and error
 * states, client and badge callback unchanged.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ChatThread

/** @see loadMessagesOnRefresh @see loadMessagesAfterSend */
suspend fun loadMessagesOnShow(
    loading: MutableState<Boolean>,
    api: ApiClient,
    onBadge: (Int) -> Unit,
    threads: MutableState<List<ChatThread>>,
    error: MutableState<String?>,
) {
    // Must be called from a coroutine, and nothing is read or written here before or after the
    // delegated call.
    messagesScreenLoad(loading, api, onBadge, threads, error)
}
