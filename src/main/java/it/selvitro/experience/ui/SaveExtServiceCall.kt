package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ExtSaveOutcome
import it.selvitro.experience.data.ExtService
import it.selvitro.experience.data.ExtServiceBody

// A null id saves a new service; otherwise the one being edited is updated.
internal suspend fun saveExtServiceCall(api: ApiClient, body: ExtServiceBody, serviceState: MutableState<ExtService?>): ExtSaveOutcome =
    api.saveExt(serviceState.value?.id, body)
