/*
 * Forwards the loading flag, the API client, four list states and the error state unchanged to
 * todayScreenLoad, and adds no logic of its own.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.CalendarDay
import it.selvitro.experience.data.ExperienceRequest
import it.selvitro.experience.data.Offer
import it.selvitro.experience.data.SharedDeparture

/**
 * The result and any exception from todayScreenLoad pass straight through. It can only run inside
 * a coroutine.
 */
private suspend fun todayLoadAction2(
    loading: MutableState<Boolean>,
    api: ApiClient,
    requests: MutableState<List<ExperienceRequest>>,
    days: MutableState<List<CalendarDay>>,
    offers: MutableState<List<Offer>>,
    departures: MutableState<List<SharedDeparture>>,
    error: MutableState<String>,
) = todayScreenLoad(loading, api, requests, days, offers, departures, error)
