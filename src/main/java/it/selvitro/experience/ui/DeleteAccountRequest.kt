/*
 * Sends the account deletion call through the shared app-graph API, using the current value of the
 * password state.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.ExperienceAppGraph

// Chiede al backend la cancellazione dell'account con la password inserita.
internal suspend fun deleteAccountRequest(password: MutableState<String>) {
    val api = ExperienceAppGraph.api
    api.deleteAccount(password.value)
}
