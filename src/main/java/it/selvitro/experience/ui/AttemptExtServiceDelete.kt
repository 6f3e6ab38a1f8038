/*
 * Deletes a service. Only when the delete succeeds does it call onDone, bump DataRefresh and then
 * call onClose; a failure sets the error message instead.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.DataRefresh
import it.selvitro.experience.data.ExtService
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage

internal suspend fun attemptExtServiceDelete(api: ApiClient, s: ExtService, onDone: () -> Unit, onClose: () -> Unit, errorState: MutableState<String?>, savingState: MutableState<Boolean>) {
    attempt { deleteExtService(api, s) }
        .onSuccess {
            onDone()
            DataRefresh.bump()
            onClose()
        }
        .onFailure { e -> errorState.value = userMessage(e) }
    // The saving flag is reset on both outcomes.
    savingState.value = false
}
