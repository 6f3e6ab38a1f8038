/*
 * Builds a ScheduleBody from an already-checked plan, saves it for the offer, then reports success
 * and closes. A save that throws ends the function before onDone and onClose run.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Offer
import it.selvitro.experience.data.ScheduleBody
import it.selvitro.experience.data.ScheduleLogic
import it.selvitro.experience.data.t

suspend fun scheduleSaveBlock(
    api: ApiClient,
    offer: Offer,
    plan: ScheduleLogic.Check.Ok,
    onDone: (String, BkChipTone) -> Unit,
    onClose: () -> Unit,
    resourcesLoaded: MutableState<Boolean>,
    linked: MutableState<Set<String>>,
) {
    val id = offer.id
    val body =
        ScheduleBody(
            plan.weekly,
            plan.seats,
            plan.duration,
            if (resourcesLoaded.value) {
                linked.value.toList()
            } else {
                null
            },
        )
    api.saveSchedule(id, body)
    onDone(t("Orari salvati."), BkChipTone.Ok)
    onClose()
}
