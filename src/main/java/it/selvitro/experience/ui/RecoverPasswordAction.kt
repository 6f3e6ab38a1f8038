/*
 * Asks the auth store to send a password-recovery link for the given mail, then reports the
 * outcome through Compose state: a notice on success, a user message on failure.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.userMessage

suspend fun forgotPasswordRequest(
    auth: GoTrueAuthStore,
    mail: String,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    recovering: MutableState<Boolean>,
) {
    attempt { auth.recoverPassword(mail) }
        .onSuccess { notice.value = t("Se l'email è registrata, ti abbiamo scritto un link per scegliere una nuova password.") }
        .onFailure { error.value = it.userMessage() }
    // Runs after both branches, so the recovering flag ends false whichever outcome occurred.
    recovering.value = false
}
