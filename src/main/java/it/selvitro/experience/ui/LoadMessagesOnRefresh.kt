/*
 * Behaves exactly like loadMessagesOnShow and loadMessagesAfterSend, as a single suspend call that
 * forwards every argument to messagesScreenLoad.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ChatThread

/** @see loadMessagesAfterSend @see loadMessagesOnShow */
suspend fun loadMessagesOnRefresh(
    loading: MutableState<Boolean>,
    api: ApiClient,
    onBadge: (Int) -> Unit,
    threads: MutableState<List<ChatThread>>,
    error: MutableState<String?>,
) {
    // The arguments go across in declared order, so any change to messagesScreenLoad's parameters
    // must be mirrored in this signature.
    messagesScreenLoad(loading, api, onBadge, threads, error)
}
