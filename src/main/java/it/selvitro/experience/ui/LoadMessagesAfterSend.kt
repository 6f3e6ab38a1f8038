/*
 * A third identical entry point, which passes the caller's MutableState objects by reference, so
 * any writes messagesScreenLoad makes are visible to the caller.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ChatThread

/** @see loadMessagesOnShow @see loadMessagesOnRefresh */
suspend fun loadMessagesAfterSend(
    loading: MutableState<Boolean>,
    api: ApiClient,
    onBadge: (Int) -> Unit,
    threads: MutableState<List<ChatThread>>,
    error: MutableState<String?>,
) {
    // Returns once messagesScreenLoad finishes, and because nothing catches here, any exception it
    // throws reaches the caller unchanged.
    messagesScreenLoad(loading, api, onBadge, threads, error)
}
