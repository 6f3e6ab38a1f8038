/*
 * The Today tab: the direct-sale reminder, the shared departures below their minimum, the next
 * confirmed requests, today's bookings from the calendar and the account's experiences, each with
 * the nets, the pause text and what is still missing of its offer, and the way into the experience
 * editor (edit one, or a new one). todayScreenLoad fills the screen's state holders; the screen
 * runs it again at every DataRefresh bump, on a pull and after a departure decision.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.Account
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.CalendarDay
import it.selvitro.experience.data.DataRefresh
import it.selvitro.experience.data.Dates
import it.selvitro.experience.data.DirectSaleStore
import it.selvitro.experience.data.Experience
import it.selvitro.experience.data.ExperienceRequest
import it.selvitro.experience.data.Offer
import it.selvitro.experience.data.OfferText
import it.selvitro.experience.data.RequestFilter
import it.selvitro.experience.data.RequestsLogic
import it.selvitro.experience.data.ReviewRules
import it.selvitro.experience.data.SharedDeparture
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import it.selvitro.experience.data.userMessage
import kotlinx.coroutines.launch

/** Giorni di calendario caricati da oggi in avanti. */
private const val DAYS_AHEAD = 7

/**
 * Carica richieste, calendario dei prossimi giorni, offerte e partenze condivise. Un errore
 * lascia i dati già caricati e va in [error] (vuoto = nessun errore).
 */
suspend fun todayScreenLoad(
    loading: MutableState<Boolean>,
    api: ApiClient,
    requests: MutableState<List<ExperienceRequest>>,
    days: MutableState<List<CalendarDay>>,
    offers: MutableState<List<Offer>>,
    departures: MutableState<List<SharedDeparture>>,
    error: MutableState<String>,
) {
    loading.value = true
    error.value = ""
    val today = Dates.today()
    attempt {
        requests.value = api.requests()
        days.value = api.calendar(today, Dates.adding(DAYS_AHEAD, today))
        offers.value = api.offers()
        departures.value = api.departures()
    }.onFailure { error.value = userMessage(it) }
    loading.value = false
}

/**
 * La scheda Oggi. [account] è quello che carica la radice; [onEdit] apre l'editor su
 * un'esperienza (o [EditorSession.NEW]); [onPrices] apre i netti dell'offerta di un'esperienza.
 */
@Composable
fun TodayScreen(account: Account?, onEdit: (String) -> Unit = {}, onPrices: (Experience, Offer) -> Unit) {
    val api = ExperienceAppGraph.api
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val requests = remember { mutableStateOf(emptyList<ExperienceRequest>()) }
    val days = remember { mutableStateOf(emptyList<CalendarDay>()) }
    val offers = remember { mutableStateOf(emptyList<Offer>()) }
    val departures = remember { mutableStateOf(emptyList<SharedDeparture>()) }
    val error = remember { mutableStateOf("") }
    // Anche lo stato della vendita immediata, da cui dipende il promemoria.
    val load: suspend () -> Unit = {
        DirectSaleStore.load(api)
        todayScreenLoad(loading, api, requests, days, offers, departures, error)
    }
    val reload: () -> Unit = { scope.launch { load() } }
    val token by DataRefresh.token.collectAsState()
    LaunchedEffect(token) { load() }

    NccPage(header = { RootHeader(Tab.Today.title) }, onRefresh = load) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (loading.value) Loading()
                if (error.value.isNotEmpty()) LoadError(error.value, reload)
                DirectSaleReminderCard()
                SharedDeparturesSection(departures.value, onChanged = reload)

                val upcoming = RequestsLogic.upcoming(requests.value, RequestFilter.Open)
                if (upcoming.isNotEmpty()) {
                    NccSectionTitle(t("Prossime partenze"))
                    for (r in upcoming) {
                        Line(
                            listOfNotNull(r.date?.let(Dates::short), r.departureTime, r.experienceTitle).joinToString(" · "),
                            listOfNotNull(tf("%d persone", r.guests), r.guestName).joinToString(" · "),
                            "today-upcoming-" + r.id,
                        )
                    }
                }

                NccSectionTitle(t("Prenotazioni di oggi"))
                val bookings = days.value.filter { it.date == Dates.today() }.flatMap { it.offers }
                    .flatMap { o -> o.bookings.map { o.title to it } }.sortedBy { it.second.time }
                if (bookings.isEmpty()) Txt(t("Nessuna prenotazione oggi."), 14, color = BkColor.muted)
                for ((title, b) in bookings) {
                    Line(
                        b.time + " · " + title,
                        listOfNotNull(tf("%d persone", b.guests), b.guestName).joinToString(" · "),
                        "today-booking-" + b.id,
                    )
                }

                val experiences = account?.experiences.orEmpty()
                NccSectionTitle(t("Le tue esperienze"))
                for (e in experiences) {
                    ExperienceRow(e, offers.value.find { it.experienceId == e.id }, onEdit, onPrices)
                }
                NccButton(t("Nuova esperienza"), NccButtonStyle.Outline, modifier = Modifier.testTag("experience-new")) {
                    onEdit(EditorSession.NEW)
                }
            }
        }
    }
}

/** Riga su due livelli: titolo in grassetto e dettaglio in grigio. */
@Composable
private fun Line(title: String, detail: String, tag: String) {
    NccCard(modifier = Modifier.testTag(tag)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Txt(title, 15, FontWeight.SemiBold)
            Txt(detail, 14, color = BkColor.muted)
        }
    }
}

/** Un'esperienza con i netti della sua offerta, la pausa e ciò che manca alla scheda. */
@Composable
private fun ExperienceRow(e: Experience, offer: Offer?, onEdit: (String) -> Unit, onPrices: (Experience, Offer) -> Unit) {
    NccCard(modifier = Modifier.testTag("experience-" + e.id)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Txt(e.title, 16, FontWeight.Bold)
            offer?.let { o ->
                Txt(OfferText.nets(o), 14, modifier = Modifier.testTag("experience-nets-" + e.id))
                OfferText.pause(o)?.let { NccNotice(NccNoticeTone.Amber, it) }
            }
            e.completeness?.missing?.takeIf { it.isNotEmpty() }?.let {
                Txt(tf("Da completare: %@", ReviewRules.missingLine(it)), 13, color = BkColor.muted,
                    modifier = Modifier.testTag("experience-missing-" + e.id))
            }
            offer?.let { o ->
                NccButton(t("Netti"), NccButtonStyle.Text, modifier = Modifier.testTag("experience-prices-" + e.id)) {
                    onPrices(e, o)
                }
            }
            NccButton(t("Modifica"), NccButtonStyle.Text, modifier = Modifier.testTag("experience-edit-" + e.id)) { onEdit(e.id) }
        }
    }
}
