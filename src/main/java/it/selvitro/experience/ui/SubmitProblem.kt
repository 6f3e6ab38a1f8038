/*
 * Sends a problem report through sendProblemRecap wrapped in attempt, and reports the outcome
 * through the callbacks and the shared Compose state. The sending flag is reset to false on both
 * the success and the failure path.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ServiceRecap
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage

// Invia la segnalazione; se riesce chiude il foglio, altrimenti mostra l'errore
// e, se il riepilogo è stato superato, lo notifica.
suspend fun submitProblem(
    api: ApiClient,
    recap: ServiceRecap,
    serviceId: String,
    note: MutableState<String>,
    onDone: (ServiceRecap) -> Unit,
    onClose: () -> Unit,
    sending: MutableState<Boolean>,
    onStale: () -> Unit,
    error: MutableState<String>
) {
    // On success, onDone gets the recap returned by answerRecap before onClose runs, so the caller
    // can store the updated recap first.
    attempt { sendProblemRecap(api, recap, serviceId, note) }
        .onSuccess { onDone(it); sending.value = false; onClose() }
        .onFailure { e ->
            error.value = userMessage(e)
            sending.value = false
            // This runs after the error text and the flag are set.
            if (e.isSuperseded) onStale()
        }
}
