/*
 * Closes the period from the shared start date to the given end date for every selected id and
 * collects the conflicts the API reports, then announces the result and closes the sheet.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ClosureConflict
import it.selvitro.experience.data.DataRefresh
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import it.selvitro.experience.data.userMessage

suspend fun closureSheetSave(
    api: ApiClient,
    to: String,
    note: String,
    onDone: (String, BkChipTone) -> Unit,
    onClose: () -> Unit,
    picked: MutableState<Set<String>>,
    from: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    attempt {
        val conflicts = mutableListOf<ClosureConflict>()
        // Each closed entry is dropped from the selection right away, so a failure keeps only the pending ones.
        picked.value.let { targets ->
            for (id in targets) {
                conflicts += api.close(id, from.value, to, note).conflicts
                // Works with the snapshot captured in targets, so removing ids here does not
                // change the loop.
                picked.value = picked.value - id
            }
        }
        if (conflicts.isNotEmpty())
            // With conflicts of refs A and B, the count 2 is followed by "A, B" in an Amber
            // message.
            onDone(tf("Chiuso. Attenzione: %d prenotazioni già pagate restano valide.", conflicts.size) +
                    " " + conflicts.joinToString(", ") { it.ref }, BkChipTone.Amber)
        else onDone(t("Periodo chiuso."), BkChipTone.Ok)
        onClose()
    }.onFailure {
        error.value = userMessage(it)
        // Refreshes shared data because some closes may already have succeeded before the failure.
        DataRefresh.bump()
    }
    // Runs after both outcomes, so saving is always cleared.
    saving.value = false
}
