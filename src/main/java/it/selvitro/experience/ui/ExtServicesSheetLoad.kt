/*
 * Loads the external-services sheet by handing its API client and every state holder on to
 * loadExtServices.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ExtService
import it.selvitro.experience.data.Offer

internal suspend fun loadExtServicesSheet(
    loadingState: MutableState<Boolean>,
    api: ApiClient,
    monthState: MutableState<String>,
    listState: MutableState<List<ExtService>>,
    offersState: MutableState<List<Offer>>,
    errorState: MutableState<String?>,
) {
    // The states belong to the caller, and this function adds no handling of its own.
    loadExtServices(loadingState, api, monthState, listState, offersState, errorState)
}
