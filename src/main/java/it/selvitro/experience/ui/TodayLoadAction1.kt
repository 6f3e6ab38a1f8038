/*
 * Wraps todayScreenLoad in a file-private suspend function that passes the loading flag, the API
 * client, four list states and the error state through in the same order.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.CalendarDay
import it.selvitro.experience.data.ExperienceRequest
import it.selvitro.experience.data.Offer
import it.selvitro.experience.data.SharedDeparture

/**
 * The expression body returns whatever todayScreenLoad returns. Because it is suspend, callers
 * need a coroutine.
 */
private suspend fun todayLoadAction1(
    loading: MutableState<Boolean>,
    api: ApiClient,
    requests: MutableState<List<ExperienceRequest>>,
    days: MutableState<List<CalendarDay>>,
    offers: MutableState<List<Offer>>,
    departures: MutableState<List<SharedDeparture>>,
    error: MutableState<String>,
) = todayScreenLoad(loading, api, requests, days, offers, departures, error)
