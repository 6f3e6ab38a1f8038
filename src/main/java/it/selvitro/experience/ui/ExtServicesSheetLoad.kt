/*
 * Loads the external-services sheet by handing its API client and every state holder on to
 * loadExtServices.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ExtService
import it.selvitro.experience.data.Offer
import kotlinx.coroutines.CancellationException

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

/*
 * Fetches the selected month's external services, then its offers, into Compose state, raising the
 * loading flag around both calls and storing any failure's message as the error.
 */
internal suspend fun loadExtServices(
    loading: androidx.compose.runtime.MutableState<Boolean>, api: ApiClient,
    month: androidx.compose.runtime.MutableState<String>,
    list: androidx.compose.runtime.MutableState<List<ExtService>>,
    offers: androidx.compose.runtime.MutableState<List<Offer>>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    loading.value = true; error.value = null
    try {
        list.value = api.extServices(month.value)
        // Runs only after the services call succeeds; if either call throws, that list keeps its
        // previous value.
        offers.value = api.offers(month.value)
    } catch (t: CancellationException) {
        // Annullato con la schermata che lo ha avviato: nessuno stato si scrive più.
        throw t
    } catch (t: Throwable) { error.value = t.message }
    loading.value = false
}
