/*
 * The Calendar tab: a month's grid from Monday to Sunday with a dot per day (bookings, closed,
 * open), the chosen day's bookings, free seats, external services and departures, the closures
 * with reopen, and each offer's weekly times. Its sheets (CalSheet) close a period, edit an offer's
 * schedule with its resources, manage the resources, and open the external-service editor.
 * calendarScreenLoad fills the screen's state holders; the screen runs it again on a month change,
 * at every DataRefresh bump, on a pull and after each save.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.core.design.v2.NccSheet
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.CalendarDay
import it.selvitro.experience.data.CalendarLogic
import it.selvitro.experience.data.Closure
import it.selvitro.experience.data.DataRefresh
import it.selvitro.experience.data.Dates
import it.selvitro.experience.data.DayTone
import it.selvitro.experience.data.Offer
import it.selvitro.experience.data.Resource
import it.selvitro.experience.data.ScheduleLogic
import it.selvitro.experience.data.SharedDeparture
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import it.selvitro.experience.data.userMessage
import java.time.format.TextStyle
import kotlinx.coroutines.launch

/**
 * Carica il mese [month] (`yyyy-MM`): i giorni della sua griglia di 42, i titoli delle offerte,
 * le offerte, le chiusure e le partenze condivise. Un errore lascia i dati già caricati e va in
 * [error].
 */
suspend fun calendarScreenLoad(
    loading: MutableState<Boolean>,
    month: MutableState<String>,
    api: ApiClient,
    days: MutableState<Map<String, CalendarDay>>,
    titles: MutableState<Map<String, String>>,
    offers: MutableState<List<Offer>>,
    closures: MutableState<List<Closure>>,
    error: MutableState<String?>,
    departures: MutableState<List<SharedDeparture>>,
) {
    // The spinner flag goes up and any earlier error is cleared before fetching, so a retry does
    // not keep showing the old failure while it runs.
    loading.value = true
    error.value = null
    // The grid's first and last dates bound the calendar request, so the days of the previous and
    // next month that fill the grid also get their dots and details.
    val grid = CalendarLogic.gridDays(month.value)
    attempt {
        val list = api.calendar(grid.first(), grid.last())
        // Days are keyed by their date string, which is the same key the screen uses for the
        // chosen day; if a date came twice, the later entry would win.
        days.value = list.associateBy { it.date }
        // Titles are gathered from every offer on every loaded day, so an offer with no day in the
        // grid has no title here, and its cards fall back to showing its id.
        titles.value = list.flatMap { it.offers }.associate { it.offerId to it.title }
        // The remaining calls run one after another inside the same attempt. If, for example,
        // closures fails, then days, titles and offers already hold the new month, while closures
        // and departures keep their previous values.
        offers.value = api.offers(month.value)
        closures.value = api.closures()
        departures.value = api.departures()
    }.onFailure { error.value = userMessage(it) }
    // The flag is lowered after success and after a failure handled by onFailure alike, so the
    // page does not stay in its loading state after an error.
    loading.value = false
}

/** Ricarica le risorse in [list]; un errore va in [error]. */
suspend fun loadResources(api: ApiClient, list: MutableState<List<Resource>>, error: MutableState<String>) {
    // On failure the list keeps whatever it held before, and only the message changes.
    attempt { fetchScheduleResources(api) }
        .onSuccess { list.value = it }
        .onFailure { error.value = userMessage(it) }
}

/** Accende o spegne una risorsa, senza intercettare gli errori. */
suspend fun resourceUpdateBlock(api: ApiClient, resource: Resource, active: Boolean) = resourcesSheetSetResource(api, resource, active)

/** La scheda Calendario. */
@Composable
fun CalendarScreen() {
    // Each holder is remembered, so it survives recomposition but starts again from its initial
    // value when the screen leaves and re-enters composition.
    val api = ExperienceAppGraph.api
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    // The month is the first seven characters of today's date, giving the yyyy-MM form that
    // gridDays, the API calls and the "-01" suffix expect.
    val month = remember { mutableStateOf(Dates.today().take(7)) }
    val days = remember { mutableStateOf(emptyMap<String, CalendarDay>()) }
    val titles = remember { mutableStateOf(emptyMap<String, String>()) }
    val offers = remember { mutableStateOf(emptyList<Offer>()) }
    val closures = remember { mutableStateOf(emptyList<Closure>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val departures = remember { mutableStateOf(emptyList<SharedDeparture>()) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    // The chosen day is a full yyyy-MM-dd string. It is used directly as the key into days and
    // compared against departure dates.
    var chosen by remember { mutableStateOf(Dates.today()) }
    // Null means that no sheet is open. Because a single value holds the sheet, opening one sheet
    // replaces any other.
    var sheet by remember { mutableStateOf<CalSheet?>(null) }
    // Load is a suspend lambda, so LaunchedEffect and the page's pull refresh can wait for it to
    // finish. Reload wraps it in the screen's scope for callbacks that cannot suspend.
    val load: suspend () -> Unit = {
        calendarScreenInitialLoad(loading, month, api, days, titles, offers, closures, error, departures)
    }
    val reload: () -> Unit = { scope.launch { load() } }
    // Sheets call this after a save. It shows the outcome as a toast and then refetches
    // everything, so the grid reflects the change.
    val done: (String, BkChipTone) -> Unit = { message, tone ->
        toast.value = BkToastData(message, tone)
        reload()
    }
    val token by DataRefresh.token.collectAsState()
    // Both the refresh token and the month are keys. A bump or a month change cancels any load
    // still running in this effect and starts a fresh one.
    LaunchedEffect(token, month.value) { load() }

    // Shifting starts from the first day of the current month, so the arithmetic never lands on a
    // day that the target month lacks. Taking seven characters returns to yyyy-MM.
    fun shift(by: Int) {
        month.value = Dates.addingMonths(by, "${month.value}-01").take(7)
        // After moving, the chosen day becomes today if the new month contains it, and otherwise
        // the first of that month. For example, going back one month selects that month's first
        // day, and coming forward again selects today.
        chosen = if (Dates.today().startsWith(month.value)) Dates.today() else "${month.value}-01"
    }

    Box(Modifier.fillMaxSize()) {
        // A pull on the page awaits the same load as every other refresh path.
        NccPage(header = {
            Column {
                ComposableSingletonsCalendar.calendarTitle()
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ shift(-1) }, Modifier.testTag("cal-prev")) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, t("Mese precedente"), tint = BkColor.ink)
                    }
                    Txt(Dates.month("${month.value}-01"), 17, FontWeight.Bold, modifier = Modifier.weight(1f).testTag("cal-month"),
                        align = TextAlign.Center)
                    IconButton({ shift(1) }, Modifier.testTag("cal-next")) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, t("Mese successivo"), tint = BkColor.ink)
                    }
                }
            }
        }, onRefresh = load) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // An error card appears above the grid with a retry action, while any data
                    // loaded earlier stays on screen below it.
                    error.value?.let { LoadError(it, reload) }
                    // The spinner shows only on the first load. Later reloads keep the existing
                    // grid visible instead of blanking it.
                    if (loading.value && days.value.isEmpty()) Loading()
                    // Picking a day only changes the selection. It triggers no fetch, because the
                    // whole grid was already loaded.
                    MonthGrid(month.value, days.value, chosen) { chosen = it }
                }
            }
            item {
                // The chosen day can be missing from the map, for example before the first load
                // finishes, and DayDetail then receives null. Departures are matched on the exact
                // date string.
                DayDetail(chosen, days.value[chosen], departures.value.filter { it.date == chosen }, offers.value, reload,
                    onExternal = { sheet = CalSheet.External(it) })
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    NccSectionTitle(t("Chiusure"))
                    if (closures.value.isEmpty()) Txt(t("Nessun periodo chiuso."), 14, color = BkColor.muted)
                    for (c in closures.value) {
                        NccCard(Modifier.testTag("cal-closure-" + c.id)) {
                            Txt(titles.value[c.offerId] ?: c.offerId, 15, FontWeight.SemiBold)
                            // A blank or missing reason is dropped, so the line reads either "from
                            // – to" or "from – to · reason".
                            Txt(listOfNotNull(Dates.short(c.from) + " – " + Dates.short(c.to), c.reason?.takeIf { it.isNotBlank() })
                                .joinToString(" · "), 14, color = BkColor.muted)
                            NccButton(t("Riapri"), NccButtonStyle.Text, modifier = Modifier.testTag("cal-reopen-" + c.id)) {
                                // Reopening runs in the screen's scope, so it does not depend on
                                // any sheet. It receives both done and the toast holder, so it can
                                // report its outcome.
                                scope.launch { calendarScreenReopen(api, c, done, toast) }
                            }
                        }
                    }
                    NccButton(t("Chiudi un periodo"), NccButtonStyle.Outline, modifier = Modifier.testTag("cal-close")) {
                        sheet = CalSheet.Close
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    NccSectionTitle(t("Orari"))
                    for (o in offers.value) {
                        // Tapping an offer's card opens its schedule sheet with that offer.
                        NccCard(Modifier.clickable { sheet = CalSheet.Schedule(o) }.testTag("cal-schedule-" + o.id)) {
                            Txt(titles.value[o.id] ?: o.id, 15, FontWeight.SemiBold)
                            // An offer with no weekly times is summarised from an empty map.
                            Txt(ScheduleLogic.summary(o.weeklyTimes.orEmpty()), 14, color = BkColor.muted,
                                modifier = Modifier.testTag("cal-summary-" + o.id))
                        }
                    }
                    NccButton(t("Risorse"), NccButtonStyle.Outline, modifier = Modifier.testTag("cal-resources")) {
                        sheet = CalSheet.Resources
                    }
                }
            }
        }
        // The toast is drawn after the page inside the same Box, so it sits on top of the list,
        // anchored to the bottom.
        BkToast(toast.value, { toast.value = null }, Modifier.align(Alignment.BottomCenter))
    }

    // Clearing the sheet removes it from composition, so its remembered fields start empty the
    // next time it opens.
    val close = { sheet = null }
    when (val s = sheet) {
        null -> {}
        // The closing sheet starts with both its from and to dates set to the day currently chosen
        // on the grid.
        CalSheet.Close -> CloseSheet(api, offers.value, titles.value, chosen, done, close)
        is CalSheet.Schedule -> ScheduleSheet(api, s.offer, titles.value[s.offer.id] ?: t("Orari"), done, close)
        CalSheet.Resources -> ResourcesSheet(api, close)
        is CalSheet.External -> ExtServiceEditor(s.target, offers.value, titles.value, onDismiss = close, onSaved = reload)
    }
}

/** Colore del pallino di un giorno; nessuno per [DayTone.None]. */
private fun DayTone.dot(): Color = when (this) {
    DayTone.Bookings -> BkColor.azure2
    DayTone.Closed -> BkColor.danger
    DayTone.Open -> NccColor.okInk
    // A transparent dot still takes up its six dp, so days with and without a dot keep their
    // numbers at the same height.
    DayTone.None -> Color.Transparent
}

/** La griglia del mese: intestazione dei giorni e sei settimane da lunedì. */
@Composable
private fun MonthGrid(month: String, days: Map<String, CalendarDay>, chosen: String, onChoose: (String) -> Unit) {
    Column(Modifier.testTag("cal-grid")) {
        Row {
            for (d in 1..7) Txt(Dates.dayName(d), 12, color = BkColor.muted, modifier = Modifier.weight(1f), align = TextAlign.Center)
        }
        // Consecutive groups of seven grid dates form the rows, and the index of each row goes
        // into its test tag.
        CalendarLogic.gridDays(month).chunked(7).forEachIndexed { i, week ->
            Row(Modifier.testTag("cal-week-$i")) {
                for (date in week) {
                    // A date with no loaded entry passes null to the tone logic.
                    val tone = CalendarLogic.tone(days[date])
                    Column(
                        Modifier.weight(1f).height(48.dp).padding(2.dp)
                            .background(if (date == chosen) BkColor.line else Color.Transparent, RoundedCornerShape(8.dp))
                            .clickable { onChoose(date) }.testTag("cal-day-$date"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // The last two characters give the day number with any leading zero
                        // removed, so "05" shows as "5". Today is drawn bold, and dates outside
                        // the shown month are drawn faint.
                        Txt(date.takeLast(2).trimStart('0'), 15, if (date == Dates.today()) FontWeight.Bold else FontWeight.Normal,
                            if (date.startsWith(month)) BkColor.ink else BkColor.faint)
                        // The test tag carries the tone's name, so a test can read each day's
                        // state without checking colours.
                        Box(Modifier.size(6.dp).background(tone.dot(), CircleShape).testTag("cal-dot-${tone.name}-$date"))
                    }
                }
            }
        }
    }
}

/** Il giorno scelto: prenotazioni (DayBookingRow), posti per orario, servizi esterni e partenze. */
@Composable
private fun DayDetail(
    date: String,
    day: CalendarDay?,
    departures: List<SharedDeparture>,
    offers: List<Offer>,
    reload: () -> Unit,
    onExternal: (ExtEditTarget) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        NccSectionTitle(Dates.short(date))
        // Bookings from every offer of the day are merged into one list and sorted by their time
        // string. Zero-padded times therefore sort in clock order, with "09:30" before "14:00".
        val rows = day?.offers.orEmpty().flatMap { o -> o.bookings.map { DayBookingRow(date, o.title, it) } }.sortedBy { it.booking.time }
        for (r in rows) {
            NccCard(Modifier.testTag("cal-booking-" + r.booking.id)) {
                Txt(r.booking.time + " · " + r.title, 15, FontWeight.SemiBold)
                // A booking with no guest name simply omits that part of the line.
                Txt(listOfNotNull(tf("%d persone", r.booking.guests), r.booking.guestName,
                    if (r.booking.depositPaid) t("Acconto pagato") else t("In attesa di acconto")).joinToString(" · "),
                    14, color = BkColor.muted)
            }
        }
        for (o in day?.offers.orEmpty()) {
            Row(Modifier.fillMaxWidth().testTag("cal-offer-${o.offerId}"), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Txt(o.title, 14, FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1)
                // A closed offer shows a danger pill. An open offer with no configured times shows
                // a grey note. A configured, open offer shows nothing extra on this line.
                if (o.isClosed) NccPill(t("Chiusa"), BkChipTone.Danger, modifier = Modifier.testTag("cal-closed-${o.offerId}"))
                else if (!o.isConfigured) Txt(t("Nessun orario"), 14, color = BkColor.muted)
            }
            // Seat counts are hidden only when the offer is found and has sharing explicitly
            // turned off. An unknown offer, or a null flag, still shows the seats.
            val shared = offers.find { it.id == o.offerId }?.sharedEnabled != false
            // Only slots that are configured and not closed are listed.
            for (s in o.slots.filter { it.configured && !it.closed }) {
                // Each slot reads "time · N posti liberi · privata libera", with the seat part
                // dropped when sharing is off and the private part dropped when no private slot is
                // free.
                Txt(listOfNotNull(s.time, tf("%d posti liberi", s.sharedLeft).takeIf { shared }, t("privata libera").takeIf { s.privateFree })
                    .joinToString(" · "), 14, modifier = Modifier.testTag("cal-slot-${o.offerId}-${s.time}"))
            }
            for (e in o.externals) {
                // Tapping an external service opens the editor on that existing entry by its id.
                Txt(listOfNotNull(e.time, t("Servizio esterno"), tf("%d persone", e.guests), e.guestName).joinToString(" · "), 14,
                    color = BkColor.azure2, modifier = Modifier.clickable { onExternal(ExtEditTarget.ById(e.id)) }.testTag("cal-external-" + e.id))
            }
        }
        // A service can be added only when at least one offer exists, since the editor is given
        // the offers to choose from.
        if (offers.isNotEmpty()) {
            NccButton(t("Aggiungi servizio"), NccButtonStyle.Text, modifier = Modifier.testTag("cal-add-service")) {
                onExternal(ExtEditTarget.New(date))
            }
        }
        // A change to a departure reloads the whole screen.
        SharedDeparturesSection(departures, onChanged = reload)
    }
}

/** Foglio «Chiudi un periodo»: offerte scelte, dal/al e nota. */
@Composable
private fun CloseSheet(
    api: ApiClient,
    offers: List<Offer>,
    titles: Map<String, String>,
    day: String,
    onDone: (String, BkChipTone) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val picked = remember { mutableStateOf(emptySet<String>()) }
    // From is kept as a state holder because the save helper receives the holder itself, while to
    // and note are passed as the strings they hold at tap time.
    val from = remember { mutableStateOf(day) }
    var to by remember { mutableStateOf(day) }
    var note by remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    NccSheet(t("Chiudi un periodo"), onClose, t("Annulla"), content = {
        FieldLabel(t("Esperienze"))
        FlowChips(offers.map { it.id to (titles[it.id] ?: it.id) }, picked.value) { picked.value = it }
        FieldBox(t("Dal"), from.value, { from.value = it }, placeholder = day, testTag = "close-from")
        FieldBox(t("Al"), to, { to = it }, placeholder = day, testTag = "close-to")
        FieldBox(t("Nota"), note, { note = it }, testTag = "close-note")
        error.value?.let { ErrorText(it, "close-error") }
    }) {
        // Saving needs at least one chosen offer and two dates that Dates.parse accepts. An empty
        // or malformed date keeps the button disabled.
        NccButton(t("Chiudi il periodo"), NccButtonStyle.Destructive, modifier = Modifier.testTag("close-save"),
            enabled = picked.value.isNotEmpty() && Dates.parse(from.value) != null && Dates.parse(to) != null,
            loading = saving.value) {
            // The busy flag is raised before the launch, so the button switches to its spinner,
            // which takes no taps, and a second tap cannot start another save.
            saving.value = true
            error.value = null
            scope.launch { closureSheetSave(api, to, note, onDone, onClose, picked, from, error, saving) }
        }
    }
}

/** Foglio degli orari di un'offerta: sette giorni, posti, durata e risorse collegate. */
@Composable
private fun ScheduleSheet(
    api: ApiClient,
    offer: Offer,
    title: String,
    onDone: (String, BkChipTone) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Each weekday, 1 to 7, starts as its times joined by ", ", read from the weekly map under the
    // day's number as a string. For example, ["09:00", "15:30"] becomes "09:00, 15:30".
    val texts = remember { mutableStateOf((1..7).associateWith { offer.weeklyTimes?.get("$it").orEmpty().joinToString(", ") }) }
    // Seats and duration are edited as text, and a null value starts as an empty field.
    val seats = remember { mutableStateOf(offer.sharedSeats?.toString().orEmpty()) }
    val duration = remember { mutableStateOf(offer.durationMinutes?.toString().orEmpty()) }
    val resources = remember { mutableStateOf(emptyList<Resource>()) }
    // This flag stays false if the resource fetch fails, and the save helper receives it alongside
    // the linked set.
    val resourcesLoaded = remember { mutableStateOf(false) }
    val linked = remember { mutableStateOf(emptySet<String>()) }
    val error = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // Senza l'elenco delle risorse il salvataggio lascia i collegamenti come sono.
    LaunchedEffect(offer.id) {
        attempt { fetchScheduleResources(api) }.onSuccess { list ->
            resources.value = list
            // Linked resources are the ones whose offer list contains this offer's id, so the
            // chips start showing the current links.
            linked.value = list.filter { offer.id in it.offerIds.orEmpty() }.map { it.id }.toSet()
            resourcesLoaded.value = true
        }
    }
    NccSheet(title, onClose, t("Annulla"), content = {
        Txt(ScheduleLogic.summary(offer.weeklyTimes.orEmpty()), 14, color = BkColor.muted)
        for (d in 1..7) {
            // An edit replaces the entry for that day in a new map, so the state holder sees a
            // changed value.
            FieldBox(Dates.dayName(d, TextStyle.FULL_STANDALONE), texts.value[d].orEmpty(), { texts.value = texts.value + (d to it) },
                placeholder = "09:00, 15:30", testTag = "schedule-day-$d")
        }
        FieldBox(t("Posti"), seats.value, { seats.value = it }, keyboard = KeyboardType.Number, testTag = "schedule-seats")
        FieldBox(t("Durata (min)"), duration.value, { duration.value = it }, keyboard = KeyboardType.Number, testTag = "schedule-duration")
        if (resources.value.isNotEmpty()) {
            FieldLabel(t("Risorse"))
            FlowChips(resources.value.map { it.id to it.name }, linked.value) { linked.value = it }
        }
        if (error.value.isNotEmpty()) ErrorText(error.value, "schedule-error")
    }) {
        NccButton(t("Salva"), modifier = Modifier.testTag("schedule-save"), loading = saving.value) {
            // Validation runs before any network call. A problem only shows its message and leaves
            // the sheet open.
            when (val check = ScheduleLogic.check(texts.value, seats.value, duration.value, offer.sharedEnabled)) {
                is ScheduleLogic.Check.Problem -> error.value = check.message
                is ScheduleLogic.Check.Ok -> {
                    error.value = ""
                    saving.value = true
                    // The checked values, the loaded flag and the linked set go to the save
                    // helper, which also receives the callbacks for closing the sheet and
                    // reporting the result.
                    scope.launch { scheduleSheetSave(api, offer, check, onDone, onClose, resourcesLoaded, linked, error, saving) }
                }
            }
        }
    }
}

/** Foglio delle risorse: accese o spente, e una nuova per nome. */
@Composable
private fun ResourcesSheet(api: ApiClient, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf(emptyList<Resource>()) }
    val name = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // The resource list is fetched once each time the sheet opens.
    LaunchedEffect(Unit) { loadResources(api, list, error) }
    NccSheet(t("Risorse"), onClose, t("Chiudi"), content = {
        for (r in list.value) {
            // Each toggle clears the previous error and launches its own update, so quick taps on
            // different resources each send a request.
            ToggleRow(r.name, r.active, { v ->
                error.value = ""
                scope.launch { resourcesSheetUpdate(api, r, v, error, list) }
            }, testTag = "resource-" + r.id)
        }
        FieldBox(t("Nuova risorsa"), name.value, { name.value = it }, testTag = "resource-name")
        if (error.value.isNotEmpty()) ErrorText(error.value, "resource-error")
    }) {
        // Adding is possible only with a non-blank name, and the name is sent trimmed.
        NccButton(t("Aggiungi"), NccButtonStyle.Azure, modifier = Modifier.testTag("resource-add"), enabled = name.value.isNotBlank()) {
            val n = name.value.trim()
            error.value = ""
            scope.launch { resourcesSheetCreate(api, n, name, list, error) }
        }
    }
}
