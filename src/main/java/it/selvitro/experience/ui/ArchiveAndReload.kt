/*
 * Archives a counterpart, turns any failure into a user message, then reloads the counterpart
 * list.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Counterpart
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage

internal suspend fun archiveAndReload(api: ApiClient, counterpart: Counterpart, errorState: MutableState<String?>, listState: MutableState<List<Counterpart>>) {
    val result = attempt { archiveCounterpart(api, counterpart) }
    result.exceptionOrNull()?.let { exception -> errorState.value = userMessage(exception) }
    // This runs even after a failure, so the list is refreshed either way; the reload also
    // receives errorState.
    counterpartsSheetLoad(api, listState, errorState)
}
