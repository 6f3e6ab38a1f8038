/*
 * Reopens a closed period through the API and reports the outcome, either as a success message
 * through the done callback or as a Danger toast.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Closure
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.userMessage

suspend fun calendarScreenReopen(
    api: ApiClient,
    closure: Closure,
    done: (String, BkChipTone) -> Unit,
    toast: MutableState<BkToastData?>
) {
    // attempt yields a result whose onSuccess and onFailure branches split the two outcomes.
    attempt {
        api.reopen(closure.id)
    }.onSuccess {
        // Only the success branch calls done; on failure the toast is set instead.
        done(t("Periodo riaperto."), BkChipTone.Ok)
    }.onFailure { toast.value = BkToastData(userMessage(it), BkChipTone.Danger) }
}
