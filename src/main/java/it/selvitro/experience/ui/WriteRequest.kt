/*
 * Asks the API to open a chat for one request and hands the returned id to the caller's openChat
 * callback, or shows an amber toast with the error's user message.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ExperienceRequest
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage

/** Opens the request's chat and passes its id to openChat; shows a toast on failure. */
suspend fun writeRequest(
    openChat: (String) -> Unit, api: ApiClient, r: ExperienceRequest,
    toast: MutableState<BkToastData?>,
) {
    // The chat id passed on comes from this call's result, not from r.id, and openChat runs only
    // when the attempt succeeds.
    attempt { api.openRequestChat(r.id) }
        .onSuccess(openChat)
        .onFailure { toast.value = BkToastData(it.userMessage(), BkChipTone.Amber) }
}
