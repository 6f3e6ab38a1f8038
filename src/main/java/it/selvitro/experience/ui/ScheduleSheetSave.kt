/*
 * Wraps the schedule save: failures become a user message in error, and success is reported and
 * closed inside scheduleSaveBlock.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Offer
import it.selvitro.experience.data.ScheduleLogic
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage

suspend fun scheduleSheetSave(
    api: ApiClient,
    offer: Offer,
    plan: ScheduleLogic.Check.Ok,
    onDone: (String, BkChipTone) -> Unit,
    onClose: () -> Unit,
    resourcesLoaded: MutableState<Boolean>,
    linked: MutableState<Set<String>>,
    error: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    attempt {
        // On success, onClose has already run by the time saving is cleared.
        scheduleSaveBlock(api, offer, plan, onDone, onClose, resourcesLoaded, linked)
    }.onFailure { error.value = it.userMessage() }
    // Runs after attempt returns, whichever outcome it reports.
    saving.value = false
}
