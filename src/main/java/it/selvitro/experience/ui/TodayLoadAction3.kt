/*
 * Delegates to todayScreenLoad in a file-private suspend function, handing over the loading,
 * request, day, offer, departure and error states together with the API client.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.CalendarDay
import it.selvitro.experience.data.ExperienceRequest
import it.selvitro.experience.data.Offer
import it.selvitro.experience.data.SharedDeparture

/**
 * Nothing is added around the call. The expression body returns todayScreenLoad's result
 * unchanged.
 */
private suspend fun todayLoadAction3(
    loading: MutableState<Boolean>,
    api: ApiClient,
    requests: MutableState<List<ExperienceRequest>>,
    days: MutableState<List<CalendarDay>>,
    offers: MutableState<List<Offer>>,
    departures: MutableState<List<SharedDeparture>>,
    error: MutableState<String>,
) = todayScreenLoad(loading, api, requests, days, offers, departures, error)
