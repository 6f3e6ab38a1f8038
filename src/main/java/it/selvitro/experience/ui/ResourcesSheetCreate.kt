/*
 * Creates resource resourceName. Success clears the name input and reloads list; failure writes a user
 * message to error.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Resource
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage

suspend fun resourcesSheetCreate(
    api: ApiClient,
    resourceName: String,
    name: MutableState<String>,
    list: MutableState<List<Resource>>,
    error: MutableState<String>,
) {
    attempt {
        createResourceBlock(api, resourceName)
    }.onSuccess {
        // Cleared only on success, so a failed attempt keeps the typed name.
        name.value = ""
        loadResources(api, list, error)
    }.onFailure { error.value = it.userMessage() }
}
