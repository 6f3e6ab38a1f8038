package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.CalendarDay
import it.selvitro.experience.data.ExperienceRequest
import it.selvitro.experience.data.GaraCard
import it.selvitro.experience.data.GareBoard
import it.selvitro.experience.data.RequestFilter

/** Runs the requests screen load with all of the screen's state holders. */
suspend fun loadRequests(
    loading: MutableState<Boolean>, api: ApiClient, board: MutableState<GareBoard?>,
    skewMs: MutableState<Long>, filter: MutableState<RequestFilter>, gara: MutableState<GaraCard?>,
    toast: MutableState<BkToastData?>, onBadge: ((Int) -> Unit)?,
    all: MutableState<List<ExperienceRequest>>, detail: MutableState<String?>,
    error: MutableState<String?>, days: MutableState<List<CalendarDay>>,
    seats: MutableState<Map<String, Int>>,
) = requestsScreenLoad(
    loading, api, board, skewMs, filter, gara, toast, onBadge, all, detail, error, days, seats,
)
