/*
 * Asks the API to collect an external service, then fetches it again so the held state shows the
 * result.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ExtService

internal suspend fun collectAndReloadExtService(api: ApiClient, s: ExtService, onDone: () -> Unit, serviceState: MutableState<ExtService?>) {
    api.collectExt(s.id)
    val updated = api.extService(s.id)
    serviceState.value = updated
    onDone()
}
