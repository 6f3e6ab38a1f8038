/*
 * Runs the deletion request inside attempt and turns its Result into UI state. On success it exits
 * demo mode, logs out and bumps DataRefresh; on failure it fills either requested or error.
 * deletionRequestAttempt gives the same flow as a Result.
 */
package it.selvitro.experience.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.ApiError
import it.selvitro.experience.data.DataRefresh
import it.selvitro.experience.data.DemoMode
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage
import it.selvitro.experience.push.ExperiencePush

// Cancella l'account: in caso di successo esce dalla demo e fa logout,
// altrimenti mostra la richiesta in corso o l'errore e registra di nuovo il push.
internal suspend fun deleteAccountFlow(password: MutableState<String>, context: Context, requested: MutableState<String?>, error: MutableState<String?>, deleting: MutableState<Boolean>): Result<Unit> {
    val r = attempt { deleteAccountRequest(password) }
    if (r.isSuccess) {
        DemoMode.exit()
        ExperienceAppGraph.auth.logout()
        DataRefresh.bump()
    }
    // An HTTP error with code deletion_requested is shown as a pending request, so push
    // registration runs only for other failures.
    r.exceptionOrNull()?.let { e ->
        if (e is ApiError.Http && e.code == "deletion_requested") requested.value = e.message
        else {
            error.value = userMessage(e)
            ExperiencePush.register(context)
        }
    }
    // Reached after success or failure, so the deleting flag always ends false.
    deleting.value = false
    return r
}

/**
 * Lo stesso flusso come Result, per il pulsante del profilo: una cancellazione presa in carico
 * (deletion_requested) conta come richiesta riuscita, ogni altro errore resta l'errore.
 */
internal suspend fun deletionRequestAttempt(password: String, context: Context): Result<Unit> {
    val requested = mutableStateOf<String?>(null)
    val r = deleteAccountFlow(mutableStateOf(password), context, requested, mutableStateOf(null), mutableStateOf(true))
    return if (requested.value != null) Result.success(Unit) else r
}
