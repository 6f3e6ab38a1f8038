/*
 * Sends an accept or decline decision for one request to the API, forwarding the optional response
 * text, then posts an Ok-toned toast for that outcome.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ExperienceRequest
import it.selvitro.experience.data.t

/** Accept (confirm) or decline a request, then show the matching toast. */
suspend fun actRequest(
    accept: Boolean, api: ApiClient, request: ExperienceRequest,
    response: String?, toast: MutableState<BkToastData?>,
) {
    if (accept) {
        // The toast is set only after this call returns, so if it throws, the previous toast stays
        // in place.
        api.confirmRequest(request.id, response)
        toast.value = BkToastData(t("Accettata: il cliente riceve il link per l'acconto."), BkChipTone.Ok)
    } else {
        api.declineRequest(request.id, response)
        toast.value = BkToastData(t("Segnato: ora se ne occupa SelviTro."), BkChipTone.Ok)
    }
}
