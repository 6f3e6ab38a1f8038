/*
 * The Requests tab. Its filters show the guests' requests by state (to answer, awaiting the
 * deposit, confirmed), each with the guest's initials, the time left to answer, the seats still
 * free at its time, accept or decline with an optional message, the chat and the booking sheet;
 * the Gare filter shows the open gare (answered in GaraSheet or declined through a dialog) above
 * the operator's own offers. requestsScreenLoad fills the screen's state holders; a gara from a
 * push opens its sheet.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.BookingSheetLogic
import it.selvitro.experience.data.CalendarDay
import it.selvitro.experience.data.CalendarLogic
import it.selvitro.experience.data.DataRefresh
import it.selvitro.experience.data.Dates
import it.selvitro.experience.data.ExperienceRequest
import it.selvitro.experience.data.GaraCard
import it.selvitro.experience.data.GaraFocus
import it.selvitro.experience.data.GareBoard
import it.selvitro.experience.data.GareLogic
import it.selvitro.experience.data.Money
import it.selvitro.experience.data.RequestFilter
import it.selvitro.experience.data.RequestState
import it.selvitro.experience.data.RequestsLogic
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import it.selvitro.experience.data.userMessage
import java.time.Instant
import kotlinx.coroutines.launch

/** Scheda Richieste; [openChat] apre una conversazione, [onBadge] riceve il numero da rispondere. */
@Composable
fun RequestsScreen(openChat: (String) -> Unit, onBadge: ((Int) -> Unit)? = null) {
    val api = ExperienceAppGraph.api
    val scope = rememberCoroutineScope()
    // Loading starts true so the focus effect below skips its first run. The first load comes from
    // the refresh effect instead.
    val loading = remember { mutableStateOf(true) }
    val board = remember { mutableStateOf<GareBoard?>(null) }
    // The offset in milliseconds between the server's clock and the device's, added to
    // Instant.now() wherever server time is needed.
    val skewMs = remember { mutableStateOf(0L) }
    // The chosen filter survives configuration changes; the other holders are refilled by the next
    // load.
    val filter = rememberSaveable { mutableStateOf(RequestFilter.Open) }
    val gara = remember { mutableStateOf<GaraCard?>(null) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val all = remember { mutableStateOf(emptyList<ExperienceRequest>()) }
    val detail = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val days = remember { mutableStateOf(emptyList<CalendarDay>()) }
    val seats = remember { mutableStateOf(emptyMap<String, Int>()) }
    // La gara di cui si chiede conferma del rifiuto; la riga (richiesta o gara) in invio.
    val declining = remember { mutableStateOf<GaraCard?>(null) }
    // A single key, either a request id or a gara jobId, so only one row at a time shows as busy.
    val busy = remember { mutableStateOf<String?>(null) }
    // Every trigger (the refresh token, a push focus, pull to refresh, retry, and the end of each
    // action) reloads through this one lambda with the same holders.
    val reload: suspend () -> Unit = {
        loadRequests(loading, api, board, skewMs, filter, gara, toast, onBadge, all, detail, error, days, seats)
    }
    val refresh by DataRefresh.token.collectAsState()
    // Runs on first composition and again whenever DataRefresh emits a new token.
    LaunchedEffect(refresh) { reload() }
    // Una gara da una push con la scheda già aperta; durante un caricamento la prende quello.
    val focus by GaraFocus.jobId.collectAsState()
    // When a push sets a gara while nothing is loading, a reload is started. While loading is true
    // it is skipped, leaving the pending id to the load already running.
    LaunchedEffect(focus) { if (focus != null && !loading.value) reload() }

    // Un'azione alla volta per riga: l'errore va in un avviso, poi si ricarica.
    fun act(key: String, block: suspend () -> Unit) {
        // busy is set before the coroutine starts, so the row disables on the same frame as the
        // tap.
        busy.value = key
        scope.launch {
            // A failure becomes a danger toast. On success the block may set its own toast, as the
            // gara decline does.
            attempt { block() }.onFailure { toast.value = BkToastData(it.userMessage(), BkChipTone.Danger) }
            busy.value = null
            // busy is cleared and the screen reloads whatever the outcome, so the row shows the
            // server's state after any action.
            reload()
        }
    }

    // L'ora del server, per i countdown e le gare visibili.
    val now = Instant.now().plusMillis(skewMs.value)
    Box(Modifier.fillMaxSize()) {
        NccPage(header = ComposableSingletonsRequests.requestsHeader, onRefresh = reload) {
            item { FilterTabs(filter.value, all.value) { filter.value = it } }
            val failed = error.value
            when {
                // The board, not the request list, gates the page: until gare have loaded once,
                // every filter shows the error or the spinner.
                failed != null && board.value == null -> item { LoadError(failed) { scope.launch { reload() } } }
                board.value == null -> item { Loading() }
                filter.value == RequestFilter.Gare -> {
                    // The fallback only satisfies the type checker. MutableState.value cannot be
                    // smart-cast, and the branches above already exclude null.
                    val b = board.value ?: GareBoard()
                    val cards = GareLogic.visible(b, now)
                    // The empty notice appears only when there are no visible gare and no own
                    // offers; otherwise the own offers still list below.
                    if (cards.isEmpty() && b.mine.isEmpty()) item { Txt(t("Nessuna gara aperta per te."), color = BkColor.muted) }
                    // Cards are keyed by jobId, the same key that busy and GaraFocus use for gare.
                    items(cards, key = { it.jobId }) { g ->
                        GaraCardView(g, now, busy.value == g.jobId, onRespond = { gara.value = g }, onDecline = { declining.value = g })
                    }
                    if (b.mine.isNotEmpty()) item { NccSectionTitle(RequestFilter.Gare.title.uppercase()) }
                    items(b.mine, key = { it.offerId }) { MyGaraRow(it) }
                }
                else -> {
                    // The requests matching the chosen filter; FilterTabs counts with the same
                    // function, so a chip's count matches its list.
                    val shown = RequestsLogic.filter(all.value, filter.value)
                    if (shown.isEmpty()) item { Txt(t("Nessuna richiesta qui."), color = BkColor.muted) }
                    items(shown, key = { it.id }) { r ->
                        RequestRow(
                            r, now, seats.value[r.id], busy.value == r.id,
                            onAct = { accept, message -> act(r.id) { actRequest(accept, api, r, message, toast) } },
                            onWrite = { scope.launch { writeRequest(openChat, api, r, toast) } },
                            onOpen = if (BookingSheetLogic.opens(r.state)) ({ detail.value = r.id }) else null,
                        )
                    }
                }
            }
        }
        // The booking sheet is drawn inside the same Box, over the page, and closes by clearing
        // detail.
        detail.value?.let { BookingSheetScreen(it, onClose = { detail.value = null }, openChat = openChat) }
        // A non-null net in onDone means an offer was sent; a null net means the gara was marked
        // as declined. Either way the sheet closes and the screen reloads.
        gara.value?.let { card ->
            GaraSheet(card, card.maxNet, api, now, onDismiss = { gara.value = null }, onDone = { _, net ->
                gara.value = null
                toast.value = BkToastData(
                    if (net != null) t("Proposta mandata. L'esito lo trovi in «Le mie gare».")
                    else t("Segnato: questa gara non te la riproponiamo."),
                    BkChipTone.Ok,
                )
                scope.launch { reload() }
            })
        }
        // The toast is anchored at the bottom of the page, and dismissing it clears the state.
        BkToast(toast.value, { toast.value = null }, Modifier.align(Alignment.BottomCenter))
    }

    // The decline dialog shows while declining holds a card. Confirming closes it first, then runs
    // the decline through act, which marks that jobId busy.
    declining.value?.let { card ->
        AlertDialog(
            onDismissRequest = { declining.value = null },
            title = ComposableSingletonsRequests.unavailableTitle,
            text = ComposableSingletonsRequests.unavailableDescription,
            confirmButton = {
                TextButton(
                    onClick = {
                        declining.value = null
                        act(card.jobId) {
                            declineGara(api, card)
                            // This success toast is set only if declineGara returns normally; on
                            // failure act shows the danger toast instead.
                            toast.value = BkToastData(t("Segnato: questa gara non te la riproponiamo."), BkChipTone.Ok)
                        }
                    },
                    modifier = Modifier.testTag("gara-decline-confirm"),
                    content = ComposableSingletonsRequests.unavailableButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { declining.value = null }, content = ComposableSingletonsRequests.cancelButtonText)
            },
        )
    }
}

/** I filtri, con il numero di richieste di ciascuno. */
@Composable
private fun FilterTabs(selected: RequestFilter, all: List<ExperienceRequest>, onSelect: (RequestFilter) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One chip per RequestFilter entry, in declaration order, each tagged with the filter's
        // id.
        for (f in RequestFilter.entries) {
            val count = RequestsLogic.filter(all, f).size
            FilterChip(
                selected = f == selected,
                onClick = { onSelect(f) },
                label = { Text(if (count > 0) "${f.title} · $count" else f.title) },
                modifier = Modifier.testTag("filter-${f.id}"),
            )
        }
    }
}

/** Una richiesta: cliente, esperienza, quando, posti liberi; se da rispondere, accetta o rifiuta. */
@Composable
private fun RequestRow(
    r: ExperienceRequest,
    now: Instant,
    seatsLeft: Int?,
    busy: Boolean,
    onAct: (accept: Boolean, message: String?) -> Unit,
    onWrite: () -> Unit,
    onOpen: (() -> Unit)?,
) {
    // The draft message is saved per request id, so it survives configuration changes and does not
    // leak to another request.
    var message by rememberSaveable(r.id) { mutableStateOf("") }
    NccCard(Modifier.testTag("request-${r.id}")) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The header row opens the booking sheet only when onOpen is provided; otherwise it is
            // inert.
            Row(
                if (onOpen != null) Modifier.clickable(onClick = onOpen).testTag("request-open-${r.id}") else Modifier,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(44.dp).background(BkColor.azure2.copy(alpha = 0.12f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Txt(RequestsLogic.initials(r.guestName), 16, FontWeight.Bold, BkColor.azure2) }
                Column(Modifier.weight(1f)) {
                    // A missing guest name shows a dash, while the avatar uses whatever
                    // RequestsLogic.initials makes of the null name.
                    Txt(r.guestName ?: "—", 17, FontWeight.SemiBold, maxLines = 1)
                    Txt(r.experienceTitle ?: t("Esperienza"), 14, color = BkColor.muted, maxLines = 1)
                }
                // Il tempo per rispondere, rosso sotto le ore di urgenza.
                if (r.state == RequestState.Open) RequestsLogic.countdown(r.respondBy, now)?.let {
                    val urgent = RequestsLogic.isUrgent(r.respondBy, now)
                    NccPill(it, if (urgent) BkChipTone.Danger else BkChipTone.Amber, Icons.Outlined.Timer)
                }
            }
            // Only the parts that exist are joined with " · ", so a request without a time shows
            // just the date and the people.
            Txt(listOfNotNull(r.date?.let { Dates.short(it) }, r.departureTime, GareLogic.people(r.guests)).joinToString(" · "), 15)
            seatsLeft?.let {
                // Free seats turn red when fewer than the party. For example, 2 free seats for 4
                // guests is shown as danger, and 4 for 4 stays muted.
                Txt(tf("Posti liberi: %d", it), 14, color = if (it < r.guests) BkColor.danger else BkColor.muted,
                    modifier = Modifier.testTag("request-seats-${r.id}"))
            }
            r.netDue?.let { InfoLine(t("Netto per te"), Money.euro(it)) }
            r.message?.let { Txt("«$it»", 14, italic = true) }
            // Only open requests get the message field and the accept and decline buttons.
            if (r.state == RequestState.Open) {
                FieldBox(t("Messaggio al cliente (facoltativo)"), message, { message = it }, testTag = "request-message-${r.id}")
                // Accept shows the spinner while busy. Both buttons are disabled while busy, so
                // one request cannot get two answers in flight.
                NccButton(
                    t("Accetta"), NccButtonStyle.Navy, Icons.Filled.Check, loading = busy, enabled = !busy,
                    modifier = Modifier.testTag("request-accept-${r.id}"),
                ) { onAct(true, message.ifBlank { null }) }
                NccButton(
                    t("Non disponibile"), NccButtonStyle.DestructiveOutline, Icons.Filled.Close, enabled = !busy,
                    modifier = Modifier.testTag("request-decline-${r.id}"),
                ) { onAct(false, message.ifBlank { null }) }
            }
            // Writing to the client is offered in every state.
            NccButton(
                t("Scrivi al cliente"), NccButtonStyle.Outline, Icons.AutoMirrored.Outlined.Chat,
                modifier = Modifier.testTag("request-write-${r.id}"),
            ) { onWrite() }
        }
    }
}

/**
 * Carica le richieste (a [onBadge] quelle da rispondere) e le gare, con lo scarto dell'orologio del
 * server; dal calendario, i posti liberi all'orario di ogni richiesta. Una gara da una push
 * ([GaraFocus]) apre la sua scheda nel filtro Gare, o un avviso se non è più aperta. [detail] è la
 * scheda prenotazione aperta, che resta com'è.
 */
suspend fun requestsScreenLoad(
    loading: MutableState<Boolean>, api: ApiClient, board: MutableState<GareBoard?>,
    skewMs: MutableState<Long>, filter: MutableState<RequestFilter>, gara: MutableState<GaraCard?>,
    toast: MutableState<BkToastData?>, onBadge: ((Int) -> Unit)?,
    all: MutableState<List<ExperienceRequest>>, detail: MutableState<String?>,
    error: MutableState<String?>, days: MutableState<List<CalendarDay>>,
    seats: MutableState<Map<String, Int>>,
) {
    loading.value = true
    // Both calls run one after the other inside one attempt. If either fails, neither result is
    // applied and both lists keep their previous values.
    attempt { api.requests() to api.gare() }
        .onSuccess { (requests, gare) ->
            all.value = requests
            board.value = gare
            // The skew is the server's reported time minus the device's time at arrival, as
            // computed by GareLogic.skewMs.
            skewMs.value = GareLogic.skewMs(gare.serverNow, Instant.now())
            error.value = null
            // The badge gets the number of requests in the Open filter, and only when a listener
            // was given.
            onBadge?.invoke(RequestsLogic.filter(requests, RequestFilter.Open).size)
        }
        .onFailure { error.value = it.userMessage() }
    // The dates are sorted so the first and last give one range, and a single calendar call covers
    // every request.
    val dates = all.value.mapNotNull { it.date }.sorted()
    // A calendar failure is ignored, so days and seats keep their previous values.
    if (dates.isNotEmpty()) attempt { api.calendar(dates.first(), dates.last()) }.onSuccess { found ->
        days.value = found
        // Only requests for which CalendarLogic.seatsLeft finds a slot get an entry. The rest show
        // no seats line.
        seats.value = all.value.mapNotNull { r ->
            CalendarLogic.seatsLeft(found, r.offerId, r.date, r.departureTime)?.let { r.id to it }
        }.toMap()
    }
    val shown = board.value
    val jobId = GaraFocus.jobId.value
    // A pushed gara is handled only once a board exists. The id is cleared first, so later loads
    // do not reopen it.
    if (shown != null && jobId != null) {
        GaraFocus.jobId.value = null
        filter.value = RequestFilter.Gare
        // The gara is looked up among those visible at server time. A gara that is closed or
        // hidden yields null and shows the amber notice instead of a sheet.
        gara.value = GareLogic.visible(shown, Instant.now().plusMillis(skewMs.value)).find { it.jobId == jobId }
        if (gara.value == null) toast.value = BkToastData(GareLogic.refusalText("closed"), BkChipTone.Amber)
    }
    // Loading comes down only after the calendar and focus steps, which lets the focus effect
    // start its own reloads again.
    loading.value = false
}
