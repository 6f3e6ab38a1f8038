/*
 * Creates a counterpart from the form. On success it clears the form and reloads the list; on
 * failure it stores a message. Both outcomes end by clearing the saving flag.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Counterpart
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage

internal suspend fun createCounterpartAndReload(
    api: ApiClient,
    kindState: MutableState<String>,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    notesState: MutableState<String>,
    listState: MutableState<List<Counterpart>>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>
) {
    val result = attempt {
        createCounterpart(api, kindState, nameState, phoneState, emailState, notesState)
    }
    if (result.isSuccess) {
        // Kind is not reset, so the chosen type carries over to the next entry; only the text
        // fields are cleared.
        nameState.value = ""
        phoneState.value = ""
        emailState.value = ""
        notesState.value = ""
        // The reload runs only after success, unlike archiveAndReload, which reloads on both
        // outcomes.
        counterpartsSheetLoad(api, listState, errorState)
    }
    result.exceptionOrNull()?.let { exception ->
        errorState.value = userMessage(exception)
    }
    // Cleared after any reload finishes, so the flag stays set while the list refreshes.
    savingState.value = false
}
