/*
 * Holds the Compose state of one editor session. The caller supplies and owns target, draft and
 * step; uploading, saving, error and outcome are created here. open resets the per-session fields
 * before setting target, and close clears only target and error.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import it.selvitro.experience.data.ExperienceDraft
import kotlinx.coroutines.CoroutineScope

/** Stato di UNA sessione-editor: bozza, passo del wizard, upload/save, errore, esito.
 *  Il bersaglio decide la provenienza: [Companion.NEW] per la creazione, altrimenti
 *  l'id dell'esperienza aperta. */
internal class EditorSession(
    /** null = chiuso; [NEW] = creazione; altro = modifica dell'esperienza con quell'id. */
    val target: MutableState<String?>,
    val draft: MutableState<ExperienceDraft>,
    val step: MutableState<Int>,
    val scope: CoroutineScope,
    /** true = sessione live; false = non live. */
    val live: MutableState<Boolean> = mutableStateOf(false),
) {
    val uploading = mutableStateOf(false)
    val saving = mutableStateOf(false)
    val error = mutableStateOf<String?>(null)
    val outcome = mutableStateOf<String?>(null)

    fun open(id: String, initial: ExperienceDraft, atStep: Int = 0, live: Boolean = false) {
        draft.value = initial
        step.value = atStep
        error.value = null
        outcome.value = null
        this.live.value = live
        // target is assigned last, after the draft, step and flags it opens with are in place.
        target.value = id
    }

    /**
     * draft, step and outcome are kept, so they stay readable after closing until the next open
     * replaces them.
     */
    fun close() { target.value = null; error.value = null }

    companion object {
        /** sentinella di [target]: "si sta creando un'esperienza nuova" */
        const val NEW = "new"
    }
}
