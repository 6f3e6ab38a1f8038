/*
 * Logs in with the entered credentials, writes any failure to the error state, then clears the
 * loading flag.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage

suspend fun loginRequest(
    auth: GoTrueAuthStore,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    attempt {
        auth.login(
            email.value.trim().lowercase(),
            password.value,
        )
    }.onFailure { error.value = it.userMessage() }
    loading.value = false
}
