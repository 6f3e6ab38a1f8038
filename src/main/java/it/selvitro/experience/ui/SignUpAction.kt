/*
 * Runs onboarding then login through signUp and maps its outcome to UI effects: nothing when
 * logged in, closing with the email and a notice when login must wait, or an error message. The
 * sending flag is cleared afterwards.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.OnboardingPayload
import it.selvitro.experience.data.SignUpOutcome
import it.selvitro.experience.data.signUp
import it.selvitro.experience.data.t

suspend fun submitOnboarding(
    onClose: (String, String) -> Unit,
    payload: OnboardingPayload,
    api: ApiClient,
    auth: GoTrueAuthStore,
    sendError: MutableState<String?>,
    taken: MutableState<Boolean>,
    sending: MutableState<Boolean>,
) {
    when (
        val outcome = signUp(
            { api.onboard(payload) },
            { auth.login(payload.account.email, payload.account.password) },
        )
    ) {
        SignUpOutcome.LoggedIn -> Unit
        SignUpOutcome.LoginLater -> onClose(
            payload.account.email,
            t("Account creato: accedi con la tua email e password."),
        )
        is SignUpOutcome.EmailTaken -> {
            sendError.value = outcome.message
            // Only this failure also sets taken, so the caller can tell a used email from other
            // errors.
            taken.value = true
        }
        is SignUpOutcome.Failed -> sendError.value = outcome.message
    }
    sending.value = false
}
