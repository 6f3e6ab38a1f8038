/*
 * Renders the sheet where a host answers a gara card: they pick one of the card's candidate
 * offers, accept its list net, type a free net kept within `cap`, or decline. Remembered local
 * state (selection, editing mode, typed text, busy flag, error, cap notice) decides which controls
 * are shown on each recomposition. `submit` and `decline` launch coroutines on the composition
 * scope, call `ApiClient`, and report back through `onDone` with the sent net, or null for a
 * decline. Accepting the list always goes through `acceptList`, which switches to the free-entry
 * field, prefilled with the cap, when the list price is over it.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.GaraCard
import it.selvitro.experience.data.GareLogic
import it.selvitro.experience.data.Money
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.launch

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
            client.garaPropose(card.requestId, chosen.inventoryId, proposedNet, fromList)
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
            client.garaDecline(card.requestId)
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
