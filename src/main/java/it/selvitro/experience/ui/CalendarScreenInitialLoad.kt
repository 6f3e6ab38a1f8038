/*
 * Starts the calendar screen's first load by delegating to calendarScreenLoad with the API client
 * and all eight pieces of screen state, adding no logic of its own.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.CalendarDay
import it.selvitro.experience.data.Closure
import it.selvitro.experience.data.Offer
import it.selvitro.experience.data.SharedDeparture

suspend fun calendarScreenInitialLoad(
    loading: MutableState<Boolean>,
    month: MutableState<String>,
    api: ApiClient,
    days: MutableState<Map<String, CalendarDay>>,
    titles: MutableState<Map<String, String>>,
    offers: MutableState<List<Offer>>,
    closures: MutableState<List<Closure>>,
    error: MutableState<String?>,
    departures: MutableState<List<SharedDeparture>>
) {
    // Arguments are passed in this function's own parameter order, so a change to either signature
    // must be mirrored here.
    calendarScreenLoad(loading, month, api, days, titles, offers, closures, error, departures)
}
