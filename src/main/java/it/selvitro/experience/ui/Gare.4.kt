/*
 * Shows a sheet for one gara: the remaining time, the maximum net price, a choice among the
 * candidate offers, a price field, and actions to join, accept a compromise or decline. Everything
 * the user sees comes from the GaraCard plus a set of remembered state holders: selection,
 * proposed text, loading, notes, a server ceiling and a pending low price. The same holders are
 * passed to acceptList on every join path, so what it writes back redraws this sheet. Network work
 * runs in the composition's coroutine scope, and each path that sets loading resets it after
 * success or failure. A separate confirmation dialog appears whenever pendingLow holds a value.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.experience.DebugScreen
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.GaraCandidate
import it.selvitro.experience.data.GaraCard
import it.selvitro.experience.data.Money
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * The countdown reads the passed-in now, so it only moves when the caller recomposes with a newer
 * Instant. onDone receives a message and a chip tone, and is called on a successful decline or on
 * a submitted proposal that comes back without a ceiling.
 */
@Composable
fun GaraSheet(g: GaraCard, now: Instant, onClose: () -> Unit, onDone: (String, BkChipTone) -> Unit) {
    // The api comes from the app-wide graph rather than a parameter, so the sheet cannot be given
    // a different client by its caller.
    val api = ExperienceAppGraph.api
    // The selection starts on the first candidate and is null when the candidates list is empty.
    var selectedId by remember { mutableStateOf(g.candidates.firstOrNull()?.inventoryId) }
    // If the selected id no longer matches any candidate, chosen falls back to the first one. It
    // is null only when the list is empty.
    val chosen: GaraCandidate? = g.candidates.firstOrNull { it.inventoryId == selectedId }
        ?: g.candidates.firstOrNull()
    val debugChange = DebugScreen.value == "requests-gara-change"
    // remember has no key, so this starting value is computed once. Picking another candidate
    // later does not reset it.
    val changing = remember { mutableStateOf(chosen?.listNet == null || debugChange) }
    // Starts empty unless the debug screen value matches, in which case the field is prefilled.
    val proposed = remember { mutableStateOf(if (debugChange) "60" else "") }
    val loading = remember { mutableStateOf(false) }
    val degradedNote = remember { mutableStateOf<String?>(null) }
    // Non-null means a low price waits for confirmation in the dialog below. This composable only
    // clears it or reads it; acceptList receives the holder.
    val pendingLow = remember { mutableStateOf<Double?>(null) }
    val serverMaxNet = remember { mutableStateOf<Double?>(null) }
    val capNotice = remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition: the ceiling returned by the server wins over the card's
    // maxNet once the dialog path has stored it.
    val cycleCeil = serverMaxNet.value ?: g.maxNet
    val scope = rememberCoroutineScope()

    // Avvio automatico della gara dalla schermata di debug.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the sheet enters composition. It uses the chosen and
        // cycleCeil values of that first pass.
        if (DebugScreen.value == "requests-gara-cap") {
            acceptList(chosen, cycleCeil, changing, proposed, capNotice, degradedNote, scope, loading, api, g, onDone, pendingLow, serverMaxNet)
        }
    }

    SheetFrame(title = t(if (g.fromCustomer) "Gara da cliente" else "Gara da struttura"), onClose = onClose) {
        // Tempo rimasto per accettare.
        val gapMs = (g.validUntil.toEpochMilli() - now.toEpochMilli()).coerceAtLeast(0)
        // gapMs is clamped at zero, so an expired gara reads "scaduta" and the buttons that check
        // gapMs > 0 disable. Hours use integer division, for example 5_400_000 ms gives 1 hour. tf
        // may yield null, which becomes an empty label.
        val tempoRimasto = if (gapMs <= 0) "scaduta"
            else tf("%@ per accettare", Vocab.tempoRimasto(gapMs / 3_600_000L)).orEmpty()
        Txt(tempoRimasto.uppercase(), size = 10, weight = FontWeight.Bold, color = BkColor.danger)
        // Only gare started by a customer get the extra note under the countdown.
        if (g.fromCustomer) {
            Spacer(Modifier.padding(2.dp))
            Txt("Ti ha effettivamente incaricato la struttura dopo il preventivo.",
                size = 11, color = BkColor.muted, lineHeight = 15)
        }
        // il prezzo massimo in grande, il resto spiegato in leggibile
        if (g.maxNet != null) {
            // The card's maxNet is shown here, not cycleCeil, so a later server ceiling does not
            // change this figure.
            Row(verticalAlignment = Alignment.Bottom) {
                Txt(Money.euro(g.maxNet), size = 24, weight = FontWeight.Bold, color = BkColor.success)
                Txt("  ${t("netto")} — ${t("prezzo massimo di gara")}",
                    size = 11, color = BkColor.muted, modifier = Modifier.padding(bottom = 5.dp))
            }
        } else {
            Txt("${t("prezzo massimo di gara")}: ${t("nessuno impostato")}",
                size = 11, color = BkColor.muted)
        }
        // With no candidates, only this message remains; the price field, join, compromise and
        // decline controls are not shown.
        if (g.candidates.isEmpty()) {
            Txt("Per aderire alla gara devi avere almeno un annuncio attivo.",
                size = 12, color = BkColor.muted, lineHeight = 16)
        } else {
            // L'utente sceglie con quale offerta partecipare.
            Txt("Scegli con quale offerta partecipi",
                size = 12, weight = FontWeight.SemiBold, color = BkColor.muted)
            // Clicking a row sets selectedId, which recomposes the sheet and recomputes chosen.
            // The selected row gets the orange border and a filled dot.
            g.candidates.forEach { c ->
                val selected = c.inventoryId == selectedId
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(BkColor.background)
                        .border(1.dp, if (selected) BkColor.orange else BkColor.divider, RoundedCornerShape(8.dp))
                        .clickable { selectedId = c.inventoryId }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Txt(if (selected) "●" else "○", size = 16,
                        color = if (selected) BkColor.orange else BkColor.muted,
                        modifier = Modifier.padding(end = 8.dp))
                    Column(Modifier.weight(1f)) {
                        Txt(c.title, size = 12, weight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // The detail line appears only when there is a list price or more than one
                        // offer. For example, listNet 150 and count 3 give "Listino €150 · 3
                        // offerte".
                        if (c.listNet != null || c.count > 1) {
                            val dettaglio = buildList {
                                if (c.listNet != null) add("${t("Listino")} ${Money.euro(c.listNet)}")
                                if (c.count > 1) add("${c.count} ${t("offerte")}")
                            }.joinToString(" · ")
                            Txt(dettaglio,
                                size = 10, color = BkColor.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
            Txt(if (chosen?.listNet != null) t("Proponi il tuo prezzo (se vincitore)")
                else t("Decidi tu il prezzo che offri"),
                size = 12, weight = FontWeight.SemiBold, color = BkColor.muted, modifier = Modifier.padding(top = 4.dp))
            // Obtained during composition with forGara = true and used by the panel just below the
            // button.
            val garaExtras = coverageExtras(forGara = true)
            // Disabled while a request runs, when no candidate is chosen, or once the gara has
            // expired.
            Button(
                onClick = { acceptList(chosen, cycleCeil, changing, proposed, capNotice, degradedNote, scope, loading, api, g, onDone, pendingLow, serverMaxNet) },
                enabled = !loading.value && chosen != null && gapMs > 0,
                modifier = Modifier.fillMaxWidth().testTag("gara-list"),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BkColor.orange),
            ) { Txt(if (chosen?.listNet != null) t("Gara sul tuo listino") else t("Partecipa alla gara")) }
            // A listingId of 0 or less is passed as null.
            garaExtras.PartecipaPanel(g.listingId.takeIf { it > 0L }, "invio garaProposal")
            OutlinedTextField(
                value = proposed.value,
                onValueChange = { proposed.value = it },
                label = { Txt("${t("Tuo prezzo")} (€)") },
                singleLine = true, shape = RoundedCornerShape(8.dp),
            )
            // The list price is compared after rounding to whole euros. With listNet 119.6 the
            // reference is "120": typing "120" counts as accepting the list price, "110" counts as
            // custom. Without a listNet, any non-empty text counts as custom.
            val onCostum = proposed.value.isNotEmpty() && proposed.value != chosen?.listNet?.let { "%.0f".format(it) }
            if (chosen?.listNet != null) {
                Txt(if (onCostum) t("Prezzo personalizzato: al compromesso cresce di un giro.")
                    else t("Accetti il suo prezzo: un giro e sei in agenda. Cambialo solo se vuoi proporne uno tuo."),
                    size = 10, color = BkColor.muted)
            } else {
                Txt(t("Nessun prezzo per la stessa serata: decidi tu quanto costi, pesa sulle prime sfide."),
                    size = 10, color = BkColor.muted)
            }
            // Filled by the low-price dialog when the server answers with a ceiling.
            if (degradedNote.value != null) {
                Txt(degradedNote.value!!, size = 11, color = BkColor.muted)
            }
            // When capNotice is set, a second button calls acceptList with the same arguments as
            // the main button.
            if (capNotice.value != null) {
                Txt(t("Eravate vicini: si gioca per il compromesso. Il prezzo finale è quello che vince davvero, se anche lui cresce."),
                    size = 11, color = BkColor.muted, lineHeight = 15)
                Button(
                    onClick = { acceptList(chosen, cycleCeil, changing, proposed, capNotice, degradedNote, scope, loading, api, g, onDone, pendingLow, serverMaxNet) },
                    enabled = !loading.value,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = BkColor.orange),
                ) { Txt(t("Accetta compromesso")) }
            }
            // soglia sotto la quale la proposta va confermata
            val lowThreshold = listOf(chosen?.listNet, serverMaxNet.value).filterNotNull().minOrNull()?.let { it * 0.85 }
            // The threshold is 85% of the smaller of the list price and the server ceiling. For
            // example, listNet 200 and a ceiling of 150 give 127.5. With both null, no hint is
            // shown.
            lowThreshold?.let {
                Txt("${t("Sotto")} ${Money.euro(it)} ${t("serve conferma")}",
                    size = 10, color = BkColor.muted)
            }
            // p only decides whether the decline runs. It is the list price when present,
            // otherwise the parsed text, and it is never sent. With no list price and unparsable
            // text, the click does nothing.
            TextButton(
                onClick = {
                    val p = if (chosen?.listNet != null) chosen.listNet else proposed.value.toDoubleOrNull()
                    if (p != null) {
                        // loading is raised before the coroutine starts so the buttons disable at
                        // once.
                        loading.value = true
                        scope.launch {
                            // Steps run in order: an open sender event with a PENDING competition
                            // on this listing is declined first, then the gara itself, then the
                            // coverage extras are sent. A failure at any step skips the rest,
                            // including onDone.
                            runCatching {
                                // Un compromesso ancora aperto su questo annuncio viene rifiutato.
                                val gameId = api.openSenderEvents().items.firstOrNull { item ->
                                    item.matchInvite?.competitions?.any { comp ->
                                        comp.listingId == g.listingId && comp.status == "PENDING"
                                    } == true
                                }?.id
                                if (gameId != null) api.respondGameCompromise(gameId, "DECLINED")
                                // The extras are created before the decline request and sent only
                                // after it succeeds.
                                val extras = coverageExtras()
                                api.declineGara(g.listingId)
                                extras.send("rifiuto gara")
                                onDone("Gara rifiutata", BkChipTone.neutral)
                            }.onFailure { e ->
                                LiveLog.e("GARA_LOSS", "rifiuto gara fallito", e)
                                Toasts.error(e)
                            }
                            // Runs after both success and failure, so the buttons become usable
                            // again.
                            loading.value = false
                        }
                    }
                },
                enabled = !loading.value && gapMs > 0,
            ) { Txt("Non partecipare", color = BkColor.danger, size = 12) }
        }
    }

    // Conferma di un prezzo molto basso prima di inviarlo.
    pendingLow.value?.let { low ->
        AlertDialog(
            onDismissRequest = { pendingLow.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val inventoryId = chosen?.inventoryId ?: return@TextButton
                        pendingLow.value = null; loading.value = true
                        scope.launch {
                            // If no candidate is chosen, the confirm click returns before clearing
                            // pendingLow, and the dialog stays open.
                            runCatching {
                                // confirmedLowPrice = true sends the low price as confirmed, so
                                // the server is not asked again.
                                val resp = api.submitGaraProposal(g.listingId, inventoryId, low, confirmedLowPrice = true)
                                coverageExtras().send("invio garaProposal")
                                // A returned ceiling keeps the sheet open. For example, low 90 and
                                // ceiling 110 set the field to "90" and store 110 as the server
                                // ceiling, which then drives cycleCeil and the 85% hint. Without a
                                // ceiling, the sheet reports the proposal as sent.
                                if (resp.ceilingPriceNet != null) {
                                    proposed.value = "%.0f".format(low)
                                    serverMaxNet.value = resp.ceilingPriceNet
                                    changing.value = true
                                    degradedNote.value = tf("Hai proposto %@: per vincere serve almeno %@, la proposta si ripristina. Scegli se alzare o accettare il compromesso.",
                                        Money.euro(low), Money.euro(resp.ceilingPriceNet))
                                } else onDone(t("Proposta inviata"), BkChipTone.neutral)
                            }.onFailure { e ->
                                LiveLog.e("GARA_LOSS", "invio compromesso fallito", e)
                                // Failures are logged under GARA_LOSS and shown as a toast. The
                                // sheet stays open with its state unchanged.
                                Toasts.error(e)
                            }
                            loading.value = false
                        }
                    },
                    modifier = Modifier.testTag("gara-low-confirm"),
                ) { Txt(t("Conferma")) }
            },
            dismissButton = { TextButton(onClick = { pendingLow.value = null }) { Txt(t("Annulla")) } },
            title = { Txt(t("Prezzo molto basso")) },
            text = {
                val referText = chosen?.listNet?.let { listNet ->
                    tf(
                        "Hai scritto %@, molto sotto il tuo listino di %@. Se è giusto, confermalo: la proposta parte com'è.",
                        Money.euro(low), Money.euro(listNet)
                    )
                } ?: tf(
                    "Hai scritto %@, molto sotto il prezzo solito. Se è giusto, confermalo: la proposta parte com'è.",
                    Money.euro(low)
                )
                Txt(referText, size = 14, color = BkColor.muted)
            },
            containerColor = BkColor.card,
        )
    }
}

/**
 * A preview that shows only a card with an avatar and a chip, not the sheet itself.
 */
@Preview
@Composable private fun PrevGara() { BkCard { BkAvatar(initials = "GA", color = BkColor.warning); BkChip("Gara", BkChipTone.warning) } }
