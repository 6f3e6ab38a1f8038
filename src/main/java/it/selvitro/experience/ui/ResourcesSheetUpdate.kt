/*
 * Sends an update with flag active for one resource, turns any failure into a user message in error,
 * then reloads list.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Resource
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage

suspend fun resourcesSheetUpdate(
    api: ApiClient,
    resource: Resource,
    active: Boolean,
    error: MutableState<String>,
    list: MutableState<List<Resource>>,
) {
    attempt {
        resourceUpdateBlock(api, resource, active)
    }.onFailure { error.value = it.userMessage() }
    // The reload runs after both success and failure.
    loadResources(api, list, error)
}
