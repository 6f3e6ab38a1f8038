/*
 * Renders gara cards: GaraTag draws a tinted icon-and-label row, ModePill turns a mode string into
 * a coloured pill, and GaraCardView wraps an NccCard whose border depends on comparing the
 * response deadline with the supplied time.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Euro
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.GaraCandidate
import it.selvitro.experience.data.GaraCard
import it.selvitro.experience.data.GaraOfferOutcome
import it.selvitro.experience.data.GareLogic
import it.selvitro.experience.data.Money
import it.selvitro.experience.data.MyGaraOffer
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import it.selvitro.experience.data.userMessage
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun GaraTag(label: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier) {
    // The background is applied before the padding, so the 8% alpha tint also fills the padded
    // area; swapping them would shrink the tint to the content.
    Row(
        modifier
            .background(color.copy(alpha = 0.08f), RoundedCornerShape(7.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative next to its text label.
        Icon(icon, null, Modifier.size(15.dp), tint = color)
        Txt(label, 13, FontWeight.Bold, color, maxLines = 1)
    }
}

/**
 * Matching is exact and case-sensitive, and any other value falls to the else branch and shows no
 * pill.
 */
@Composable
private fun ModePill(mode: String?) = when (mode) {
    "private" -> NccPill(t("PRIVATA"), BkChipTone.Azure)
    "shared" -> NccPill(t("CONDIVISA"), BkChipTone.Ok)
    else -> {}
}

/** Card gara con azioni di risposta/rifiuto. Bordo ambra se non in ritardo. */
@Composable
fun GaraCardView(g: GaraCard, now: Instant, busy: Boolean, onRespond: () -> Unit, onDecline: () -> Unit) {
    // The time comes from the caller rather than the clock, so the same inputs always give the
    // same result.
    val isLate = GareLogic.isLate(g.responseDeadline, now)
    val tagColor = NccColor.amberText
    // A bare Modifier in then adds nothing, so a late card keeps the card's default edge. The test
    // tag is chained after either branch, so every card gets one, such as "gara-42".
    NccCard(
        Modifier
            .then(
                if (isLate) Modifier
                else Modifier.border(1.5.dp, BkColor.amber.copy(alpha = 0.7f), RoundedCornerShape(NccRadius.card))
            )
            .testTag("gara-${g.jobId}"),
    ) {
        GaraCardContent(g, now, isLate, busy, onRespond, onDecline, tagColor)
    }
}

/*
 * Renders the body of a tender card as a vertical stack: a header row with the origin tag and an
 * optional countdown, then the title, matching offers, timing, mode and party size, optional
 * place, partner, cap, note and exclusive-window lines, and two action buttons. All labels come
 * from GareLogic formatters fed with the card and the passed instant, so the countdown and
 * exclusive window are computed against the same moment. The caller supplies expired and declined.
 * Expired mutes the countdown and adds a hint that answering is still possible. Declined disables
 * both buttons and marks decline as selected.
 */
// Body of a tender card.
@Composable
private fun ColumnScope.GaraCardContent(card: GaraCard, instant: Instant, expired: Boolean, declined: Boolean, onRespond: () -> Unit, onDecline: () -> Unit, tagColor: Color) {
    // Optional children that emit nothing add no extra gap, because spacedBy only spaces composed
    // children.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is Person for a customer request and Apartment otherwise, and the tag
            // shares tagColor with a live countdown.
            GaraTag(
                GareLogic.tag(card),
                if (card.fromCustomer) Icons.Filled.Person else Icons.Filled.Apartment,
                tagColor,
            )
            // The weight pushes the countdown to the right edge, and the minimum width keeps at
            // least 8dp between the two tags when the left one is long.
            Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
            // Countdown alla chiusura. Scaduta: Muted + label alternativa,
            // usata anche come descrizione per l'accessibilità.
            GareLogic.countdown(card.responseDeadline, instant)?.let { countdown ->
                val a11yLabel = if (expired) t("Tempo scaduto")
                    else tf("Rispondi entro %@", countdown)
                // When expired, the visible text is the accessibility label itself, so sighted and
                // screen-reader users get the same wording. Otherwise the visible text is the bare
                // countdown, while the description wraps it in the "Rispondi entro" phrase.
                GaraTag(
                    if (expired) a11yLabel else countdown,
                    Icons.Outlined.Timer,
                    if (expired) BkColor.muted else tagColor,
                    Modifier
                        .semantics(
                            mergeDescendants = false,
                            properties = { contentDescription = a11yLabel },
                        )
                        .testTag("gara-countdown"),
                )
            }
        }
        Txt(GareLogic.title(card), size = 21, weight = FontWeight.Bold)

        // The list of matching offers appears only for two or more candidates. For example, three
        // named A, B and C give the formatted count, then ": A · B · C".
        if (card.candidates.size > 1) {
            Txt(
                tf("Va bene per %d tue offerte", card.candidates.size) + ": " +
                    card.candidates.joinToString(" · ") { it.name },
                size = 15, color = BkColor.muted,
            )
        }

        Txt(GareLogic.whenLine(card), size = 15, color = BkColor.muted)

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            ModePill(card.mode)
            Txt(GareLogic.people(card.pax), size = 15, color = BkColor.muted)
        }

        // Each of the two note rows is drawn only when its name is non-null, and the partner name
        // is placed inside the "Chiede %@" phrase.
        card.placeName?.let { NoteRow(Icons.Filled.Place, it) }
        card.partnerName?.let { NoteRow(Icons.Filled.Apartment, tf("Chiede %@", it)) }

        GareLogic.capLabel(card.maxNet)?.let { cap ->
            Row(
                modifier = Modifier.testTag("gara-max-net"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The euro icon has no content description because the label next to it carries
                // the meaning.
                Icon(Icons.Filled.Euro, contentDescription = null, modifier = Modifier.size(18.dp), tint = BkColor.ink)
                Txt(cap, size = 15, weight = FontWeight.SemiBold)
            }
        }

        // A null or blank note is skipped, and any other note is shown in italics inside
        // guillemets.
        card.note?.takeIf { it.isNotBlank() }?.let {
            Txt("«$it»", size = 14, italic = true)
        }

        // Finestra esclusiva.
        GareLogic.exclusive(card, instant)?.let { info ->
            NccPill(
                text = info,
                tone = BkChipTone.Azure,
                leading = Icons.Filled.Lock,
                modifier = Modifier.testTag("gara-exclusive"),
            )
        }

        // Expiry does not close the tender here; the hint invites a reply, and the respond button
        // below stays enabled.
        if (expired) {
            Txt(
                t("La struttura aspetta ancora: puoi rispondere finché la gara è aperta."),
                size = 13, color = BkColor.muted,
            )
        }

        // This button is disabled only by declined, never by expired.
        NccButton(
            t("Rispondi"),
            NccButtonStyle.Navy,
            Icons.Filled.Euro,
            enabled = !declined,
            modifier = Modifier.testTag("gara-respond"),
            onClick = onRespond,
        )
        // Once declined, this button shows as selected and disabled, so the card cannot send a
        // second decline.
        NccButton(
            t("Non disponibile"),
            NccButtonStyle.DestructiveOutline,
            Icons.Filled.Close,
            selected = declined,
            enabled = !declined,
            modifier = Modifier.testTag("gara-decline"),
            onClick = onDecline,
        )
    }
}

/*
 * Renders one card for an offer the user made in a gara, showing its title, status pill, net
 * amount, an optional maximum net and a note that depends on the status. GareLogic supplies the
 * status label, tone and loss text, Money.euro formats amounts, and every fixed string is passed
 * through t().
 */
// Card for one of the user's gara offers: summary, status, net amounts and status notes.
@Composable
fun MyGaraRow(o: MyGaraOffer) {
    // The test tag includes offerId, so each card can be found on its own in UI tests.
    NccCard(modifier = Modifier.testTag("my-gara-${o.offerId}"), padding = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // A null summary falls back by origin: "customer" gives the customer label, and
                // any other origin, including null, gives the structure label. The weighted title
                // takes the leftover width, so the pill keeps its natural size on the right.
                Txt(o.summary ?: if (o.origin == "customer") t("Gara da cliente") else t("Gara da struttura"),
                    16, FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                NccPill(GareLogic.statusLabel(o.status).uppercase(), GareLogic.statusTone(o.status))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Txt(t("Il tuo netto"), 15, color = BkColor.muted, modifier = Modifier.weight(1f))
                Txt(Money.euro(o.net), 18, FontWeight.Bold)
            }
            // The row appears only when maxNet is non-null and above zero, so 0 or a negative
            // value hides it.
            o.maxNet?.takeIf { it > 0 }?.let { max ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("my-gara-max-net")) {
                    Txt(t("Netto massimo"), 15, color = BkColor.muted, modifier = Modifier.weight(1f))
                    Txt(Money.euro(max), 15, FontWeight.SemiBold, color = BkColor.muted)
                }
            }
            // The loss note appears only for status "lost", and only when lossText returns a
            // non-null text.
            if (o.status == "lost") GareLogic.lossText(o.lossReason)?.let {
                Txt(it, 14, color = BkColor.muted)
            }
            // These notes check different statuses, so at most one of them shows, and any other
            // status shows none.
            if (o.status == "sent_to_guest") Txt(t("La struttura l'ha mandata all'ospite: se paga, la prenotazione è tua."),
                14, color = BkColor.muted)
            if (o.status == "won") Txt(t("L'ospite ha pagato: la trovi tra le confermate."),
                14, color = NccColor.okInk)
        }
    }
}

/*
 * Runs the three actions on a gara card: sending an offer, accepting the list price and declining
 * for good. They share Compose MutableState holders passed in by the caller: busy brackets each
 * network call, error carries the message shown to the user, and changing, netText and note drive
 * the editable price field. submitOffer maps each server outcome to one of these states, while
 * acceptList either pre-fills the field for a second confirmation or falls through to submitOffer.
 * Only a Sent offer or a successful decline calls onDone.
 */
/**
 * One-line readers and writers that only unwrap or assign a MutableState value, so writing one
 * recomposes whatever reads that state.
 */
private fun readTitle(state: MutableState<String?>) = state.value

private fun readChanging(state: MutableState<Boolean>) = state.value

fun writeChanging(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readNetText(state: MutableState<String?>) = state.value

private fun writeNetText(state: MutableState<String?>, value: String) { state.value = value }

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readError(state: MutableState<String?>) = state.value

private fun writeError(state: MutableState<String?>, value: String?) { state.value = value }

private fun readLowPrice(state: MutableState<Double?>) = state.value

private fun writeLowPrice(state: MutableState<Double?>, value: Double) { state.value = value }

private fun readServerMaxNet(state: MutableState<Double?>) = state.value

private fun readNote(state: MutableState<String?>) = state.value

private fun writeNote(state: MutableState<String?>, value: String) { state.value = value }

// Invia la proposta per [candidate] (null => niente). Se il server la rifiuta
// sopra il tetto riporta nel campo il massimo con il motivo; se il prezzo risulta
// basso lo segna in [lowPrice].
fun submitOffer(
    candidate: GaraCandidate?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    client: ApiClient,
    card: GaraCard,
    onDone: (String, BkChipTone) -> Unit,
    lowPrice: MutableState<Double?>,
    serverMaxNet: MutableState<Double?>,
    changing: MutableState<Boolean>,
    netText: MutableState<String?>,
    netOffer: Double? = null,
    confirmLow: Boolean = false,
) {
    // A null candidate returns before busy is set, so the UI never shows a pending call that was
    // not made.
    val chosen = candidate ?: return
    // Clearing the error first keeps a message from an earlier attempt from staying next to the
    // new one.
    writeBusy(busy, true); writeError(error, null)
    scope.launch {
        // A thrown failure goes to onFailure as a user message; on success the when covers every
        // GaraOfferOutcome case.
        attempt { submitGara(client, card, chosen, netOffer, confirmLow) }.onSuccess { outcome ->
            when (outcome) {
                is GaraOfferOutcome.Sent ->
                    onDone(t("Proposta mandata. L'esito lo trovi in «Le mie gare»."), BkChipTone.Ok)
                is GaraOfferOutcome.LowPrice ->
                    writeLowPrice(lowPrice, netOffer ?: chosen.listNet ?: 0.0)
                is GaraOfferOutcome.Refused -> writeError(error, outcome.message)
                is GaraOfferOutcome.AboveCap -> {
                    writeError(error, outcome.message)
                    // Riporto nel campo il massimo indicato dal server, altrimenti quello della gara.
                    outcome.maxNet?.takeIf { it > 0 }?.let { serverMaxNet.value = it }
                    // Falls back to card.maxNet only when no positive server maximum has ever been
                    // stored; a value kept from an earlier refusal wins.
                    val proposal = readServerMaxNet(serverMaxNet) ?: card.maxNet
                    // With no maximum at all, only the error is shown and the field stays closed.
                    if (proposal != null) {
                        writeChanging(changing, true); writeNetText(netText, Money.field(proposal))
                    }
                }
            }
        }.onFailure { writeError(error, userMessage(it)) }
        // Runs after whichever handler fired, so busy is cleared on both success and failure.
        writeBusy(busy, false)
    }
}

// Accetta il prezzo di lista: se [GareLogic.acceptList] propone un prezzo e una nota
// li porta nel campo da confermare; altrimenti manda subito la proposta.
private fun acceptList(
    candidate: GaraCandidate?,
    maxNet: Double?,
    changing: MutableState<Boolean>,
    netText: MutableState<String?>,
    note: MutableState<String?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    client: ApiClient,
    card: GaraCard,
    onDone: (String, BkChipTone) -> Unit,
    lowPrice: MutableState<Double?>,
    serverMaxNet: MutableState<Double?>,
) {
    // A non-null result is a pair of the proposed price and the note to show with it.
    val accept = GareLogic.acceptList(candidate?.listNet, maxNet)
    if (accept != null) {
        // Apro il campo pre-compilato con il prezzo e la nota proposti.
        writeChanging(changing, true); writeNetText(netText, Money.field(accept.first))
        // No request is made on this path, so busy is left untouched.
        writeNote(note, accept.second); writeError(error, null)
        return
    }
    // Uses the default netOffer of null and confirmLow of false, so a LowPrice outcome records the
    // candidate's listNet, or 0.0 if that is null.
    submitOffer(candidate, scope, busy, error, client, card, onDone, lowPrice, serverMaxNet, changing, netText)
}

// Rifiuta per sempre: questa gara non viene più riproposta.
private fun declineOffer(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    client: ApiClient,
    card: GaraCard,
    onDone: (String, BkChipTone) -> Unit,
    error: MutableState<String?>,
) {
    writeBusy(busy, true)
    scope.launch {
        attempt { declineGara(client, card) }
            .onSuccess { onDone(t("Segnato: questa gara non te la riproponiamo."), BkChipTone.Ok) }
            .onFailure { writeError(error, userMessage(it)) }
        // Cleared after either handler, so the decline button comes back whether or not the call
        // succeeded.
        writeBusy(busy, false)
    }
}

/*
 * Renders the sheet where a host answers a gara card: they pick one of the card's candidate
 * offers, accept its list net, type a free net kept within `cap`, or decline. Remembered local
 * state (selection, editing mode, typed text, busy flag, error, cap notice) decides which controls
 * are shown on each recomposition. `submit` and `decline` launch coroutines on the composition
 * scope, call `ApiClient`, and report back through `onDone` with the sent net, or null for a
 * decline. Accepting the list always goes through `acceptList`, which switches to the free-entry
 * field, prefilled with the cap, when the list price is over it.
 */
// Principio: l'host vede solo il suo netto; il prezzo per l'ospite non compare mai.

/** Sheet di risposta a una gara: scelta dell'offerta, netto (listino o libero, entro il tetto) o rifiuto. */
@Composable
fun GaraSheet(
    card: GaraCard,
    cap: Double?,
    client: ApiClient,
    now: Instant,
    onDone: (GaraCard, Double?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The scope is tied to this composition, so a pending propose or decline call is cancelled if
    // the sheet leaves the screen.
    val scope = rememberCoroutineScope()
    // The first candidate is preselected. With no candidates this is null, `candidate` stays null,
    // and `submit` and `acceptList` return without sending anything.
    var selectedId by remember { mutableStateOf(card.candidates.firstOrNull()?.inventoryId) }
    var editing by remember { mutableStateOf(false) }
    var netText by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the notice set by `acceptList` when it redirects to free entry. Picking another offer
    // or pressing "Torna al listino" clears it, and it is hidden while the typed net is over the
    // cap.
    var capPrefill by remember { mutableStateOf<String?>(null) }
    // `sent` and `sentNet` are recorded only after a successful proposal. `sentNet` is the same
    // value passed to `onDone`.
    var sent by remember { mutableStateOf(false) }
    var sentNet by remember { mutableStateOf<Double?>(null) }
    // Recomputed on every recomposition from `selectedId`. If no candidate has that id, this is
    // null and the list block falls back to the "no list price" text.
    val candidate = card.candidates.firstOrNull { it.inventoryId == selectedId }

    // proposedNet == null: si propone il netto di listino
    fun submit(proposedNet: Double?, fromList: Boolean) {
        // Without a selected candidate no request is made and `busy` is never set.
        val chosen = candidate ?: return
        scope.launch {
            // Setting `busy` before the call disables every button and shows the loaders. It is
            // reset after the result is handled, on success and on failure alike.
            busy = true
            error = null
            // A null `proposedNet` asks for the candidate's list net. `fromList` is true only on
            // the `acceptList` path, so a typed value equal to the list is sent with null net but
            // `fromList` false.
            client.garaPropose(card.jobId, chosen.inventoryId, proposedNet, fromList)
                .onSuccess {
                    // When the list was accepted, the reported net is the candidate's list net.
                    // For example, accepting a list of 80.0 calls `onDone(card, 80.0)`.
                    sentNet = proposedNet ?: chosen.listNet
                    sent = true
                    editing = false
                    netText = ""
                    onDone(card, sentNet)
                }
                .onFailure { error = it.message }
            busy = false
        }
    }

    // listino oltre il tetto: si passa al netto libero, precompilato col tetto
    fun acceptList() {
        // A candidate with no list net has nothing to accept, so this returns without changing
        // state.
        val listNet = candidate?.listNet ?: return
        // For example, with a list of 120.0 and a cap of 100.0, no request is sent. The field
        // opens prefilled with "100.00" plus the cap notice. `Locale.ROOT` keeps the decimal
        // separator a dot whatever the device locale.
        if (cap != null && GareLogic.overCap(listNet, cap)) {
            editing = true
            netText = String.format(Locale.ROOT, "%.2f", cap)
            capPrefill = tf("Il tuo listino supera il netto massimo: proponi fino a %@.", Money.euro(cap))
            error = null
            return
        }
        submit(null, true)
    }

    // A successful decline calls `onDone` with a null net, which is how the caller tells a decline
    // apart from a proposal.
    fun decline() {
        scope.launch {
            busy = true
            error = null
            client.garaDecline(card.jobId)
                .onSuccess { onDone(card, null) }
                .onFailure { error = it.message }
            busy = false
        }
    }

    SheetFrame(onClose = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Txt(GareLogic.title(card), 22, FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ModePill(card.mode)
                // The countdown pill is shown only when a countdown exists and the deadline is not
                // yet late.
                val countdown = GareLogic.countdown(card.responseDeadline, now)
                if (countdown != null && !GareLogic.isLate(card.responseDeadline, now)) {
                    NccPill(tf("Rispondi entro %@", countdown), BkChipTone.Amber, Icons.Outlined.Timer)
                }
            }
            // The exclusivity pill appears only when `GareLogic.exclusive` returns a label for
            // this moment.
            GareLogic.exclusive(card, now)?.let {
                NccPill(it, BkChipTone.Azure, Icons.Filled.Lock)
            }
        }
        NccGroup {
            InfoRow(Icons.Filled.CalendarMonth, t("Data e ora"), GareLogic.whenLine(card))
            InfoRow(Icons.Filled.Groups, t("Persone"), card.pax.toString())
            card.placeName?.let { InfoRow(Icons.Filled.Place, t("Luogo"), it) }
            card.partnerName?.let { InfoRow(Icons.Filled.Apartment, t("Struttura"), it, BkColor.ink) }
        }
        // A blank or missing note shows nothing. Otherwise the note is wrapped in guillemets and
        // set in italics.
        card.note?.takeIf { it.isNotBlank() }?.let {
            Txt("\u00ab$it\u00bb", 14, italic = true)
        }
        // The offer picker appears only with two or more candidates. With a single candidate, it
        // is already preselected.
        if (card.candidates.size > 1) {
            NccSectionTitle(t("QUALE OFFERTA PROPONI"))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (option in card.candidates) {
                    // The comparison uses the resolved `candidate`, so no row is highlighted when
                    // `selectedId` matches nothing.
                    val isSelected = option.inventoryId == candidate?.inventoryId
                    val shape = RoundedCornerShape(12.dp)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(shape)
                            .background(BkColor.card, shape)
                            .border(
                                if (isSelected) 1.5.dp else 1.dp,
                                if (isSelected) BkColor.azure2 else BkColor.line2,
                                shape,
                            )
                            .clickable {
                                // Changing the offer clears the error and cap notice but keeps
                                // `netText`. An offer without a list net turns on `editing`, which
                                // stays on if the host then picks an offer that has one, hiding
                                // that offer's accept button until "Torna al listino".
                                selectedId = option.inventoryId
                                error = null
                                capPrefill = null
                                if (option.listNet == null) editing = true
                            }
                            .testTag("gara-candidate-${option.inventoryId}")
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AsyncImage(
                            model = option.photoUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(BkColor.line),
                            contentScale = ContentScale.Crop,
                        )
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Txt(option.name, 15, FontWeight.SemiBold)
                            Txt(
                                option.listNet?.let { tf("Listino %@", Money.euro(it)) }
                                    ?: t("Senza listino per questa richiesta"),
                                13,
                                color = BkColor.muted,
                            )
                        }
                        Icon(
                            if (isSelected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                            null,
                            Modifier.size(24.dp),
                            tint = if (isSelected) BkColor.azure2 else BkColor.line2,
                        )
                    }
                }
            }
        }
        NccSectionTitle(t("IL TUO NETTO"))
        // The cap notice is shown only for a positive cap. A null cap or a cap of 0.0 shows
        // nothing here.
        cap?.takeIf { it > 0.0 }?.let { maxNet ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(NccColor.amberText.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                    .padding(12.dp)
                    .testTag("gara-cap-notice"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Euro, null, Modifier.size(18.dp), tint = BkColor.ink)
                Txt(
                    tf("Il prezzo per l'ospite \u00e8 gi\u00e0 fissato: puoi proporre un netto fino a %@.", Money.euro(maxNet)),
                    14,
                    FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        val listNet = candidate?.listNet
        if (listNet != null) {
            val shape = RoundedCornerShape(10.dp)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(BkColor.azure2.copy(alpha = 0.06f), shape)
                    .border(1.dp, BkColor.azure2.copy(alpha = 0.18f), shape)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Only a mode of exactly "shared" selects the shared label. Any other mode
                    // reads as private.
                    Txt(t(if (card.mode == "shared") "Il tuo listino condiviso" else "Il tuo listino privato"), 16)
                    Txt(tf("Per %@", GareLogic.people(card.pax)), 13, color = BkColor.muted)
                }
                Txt(Money.euro(listNet), 26, FontWeight.Bold, BkColor.azure2, Modifier.testTag("gara-list-net"))
            }
            // While editing, the accept and change buttons are hidden and the free-entry field
            // below takes their place.
            if (!editing) {
                NccButton(
                    tf("Accetto il mio listino, %@", Money.euro(listNet)),
                    NccButtonStyle.Navy,
                    Icons.Outlined.CheckCircle,
                    loading = busy,
                    enabled = !busy,
                    modifier = Modifier.testTag("gara-accept-list"),
                    onClick = { acceptList() },
                )
                NccButton(
                    t("Cambia netto"),
                    NccButtonStyle.Outline,
                    Icons.Filled.Edit,
                    enabled = !busy,
                    modifier = Modifier.testTag("gara-change"),
                    onClick = {
                        editing = true
                        val start = if (cap != null && GareLogic.overCap(listNet, cap)) cap else listNet
                        netText = String.format(Locale.ROOT, "%.2f", start)
                    },
                )
            }
        } else {
            Txt(
                t("Per questa richiesta non hai un prezzo di listino: scrivi il netto che vuoi per te."),
                14,
                color = BkColor.muted,
            )
        }
        // The free-entry field shows either in editing mode or whenever the selected offer has no
        // list net, so such offers can always be answered.
        if (editing || listNet == null) {
            FieldBox(
                t("Netto per te (\u20ac)"),
                netText,
                { netText = it },
                suffix = "\u20ac",
                keyboard = KeyboardType.Decimal,
                testTag = "gara-net",
            )
            // Both values come from the current text on each recomposition, so the warnings and
            // the send button follow every keystroke.
            val parsed = GareLogic.parseNet(netText)
            val overCap = parsed != null && GareLogic.overCap(parsed, cap)
            // Once the typed net goes over the cap, the prefill notice gives way to the over-cap
            // error below.
            capPrefill?.takeIf { !overCap }?.let {
                Txt(it, 14, FontWeight.SemiBold, NccColor.amberText, Modifier.testTag("gara-cap-prefill"))
            }
            if (overCap && cap != null) {
                ErrorText(tf("Oltre il netto massimo: puoi proporre fino a %@.", Money.euro(cap)), "gara-over-cap")
            }
            // The label shows the parsed amount when there is one. The button is enabled only for
            // a parsed net within the cap, and `onClick` checks the same conditions again before
            // sending.
            NccButton(
                parsed?.let { tf("Proponi %@", Money.euro(it)) } ?: t("Proponi"),
                NccButtonStyle.Navy,
                Icons.AutoMirrored.Filled.Send,
                loading = busy,
                enabled = !busy && parsed != null && !overCap,
                modifier = Modifier.testTag("gara-send"),
                onClick = {
                    parsed?.takeIf { !overCap }?.let { net ->
                        // un netto uguale al listino si invia come listino
                        submit(if (!GareLogic.sameAsList(net, listNet)) net else null, false)
                    }
                },
            )
            // "Torna al listino" only appears when there is a list to go back to. It leaves
            // `netText` as typed, so reopening the field starts from the stored value or the value
            // set by "Cambia netto".
            if (listNet != null) {
                NccButton(
                    t("Torna al listino"),
                    NccButtonStyle.Text,
                    enabled = !busy,
                    onClick = {
                        editing = false
                        error = null
                        capPrefill = null
                    },
                )
            }
        }
        // Shows the message from the last failed propose or decline. It is cleared when a new call
        // starts or the selection changes.
        error?.let { ErrorText(it, "gara-error") }
        Txt(
            t("Vedi solo il tuo netto: il prezzo per l'ospite lo calcola SelviTro. Se scelgono te, l'ospite riceve il link per pagare."),
            13,
            color = BkColor.muted,
        )
        // Declining stays available in every mode and is disabled only while a request is in
        // flight.
        NccButton(
            t("Non disponibile"),
            NccButtonStyle.DestructiveOutline,
            Icons.Filled.Close,
            enabled = !busy,
            modifier = Modifier.testTag("gara-sheet-decline"),
            onClick = { decline() },
        )
    }
}
