/*
 * Behaves exactly like loadMessagesFirst and loadMessagesThird, as a single suspend call that
 * forwards every argument to messagesScreenLoad.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ChatThread

/** @see loadMessagesThird @see loadMessagesFirst */
suspend fun loadMessagesSecond(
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
