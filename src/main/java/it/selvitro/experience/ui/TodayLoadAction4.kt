/*
 * Passes the same seven arguments, in the same order, to todayScreenLoad from a file-private
 * suspend function with no extra logic.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.CalendarDay
import it.selvitro.experience.data.ExperienceRequest
import it.selvitro.experience.data.Offer
import it.selvitro.experience.data.SharedDeparture

/**
 * Suspend with an expression body, so todayScreenLoad's result or exception reaches the caller
 * unchanged.
 */
private suspend fun todayLoadAction4(
    loading: MutableState<Boolean>,
    api: ApiClient,
    requests: MutableState<List<ExperienceRequest>>,
    days: MutableState<List<CalendarDay>>,
    offers: MutableState<List<Offer>>,
    departures: MutableState<List<SharedDeparture>>,
    error: MutableState<String>,
) = todayScreenLoad(loading, api, requests, days, offers, departures, error)
