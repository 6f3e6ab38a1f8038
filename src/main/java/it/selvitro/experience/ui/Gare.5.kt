/*
 * Runs the three actions on a gara card: sending an offer, accepting the list price and declining
 * for good. They share Compose MutableState holders passed in by the caller: busy brackets each
 * network call, error carries the message shown to the user, and changing, netText and note drive
 * the editable price field. submitOffer maps each server outcome to one of these states, while
 * acceptList either pre-fills the field for a second confirmation or falls through to submitOffer.
 * Only a Sent offer or a successful decline calls onDone.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.GaraCandidate
import it.selvitro.experience.data.GaraCard
import it.selvitro.experience.data.GaraOfferOutcome
import it.selvitro.experience.data.GareLogic
import it.selvitro.experience.data.Money
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.offerAttempt
import it.selvitro.experience.data.declineAttempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One-line readers and writers that only unwrap or assign a MutableState value, so writing one
 * recomposes whatever reads that state.
 */
private fun readTitle(state: MutableState<String?>) = state.value

private fun readChanging(state: MutableState<Boolean>) = state.value

private fun writeChanging(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readNetText(state: MutableState<String?>) = state.value

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readError(state: MutableState<String?>) = state.value

private fun readLowPrice(state: MutableState<Double?>) = state.value

private fun readServerMaxNet(state: MutableState<Double?>) = state.value

private fun readNote(state: MutableState<String?>) = state.value

// Invia la proposta per [candidate] (null => niente). Se il server la rifiuta
// sopra il tetto riporta nel campo il massimo con il motivo; se il prezzo risulta
// basso lo segna in [lowPrice].
private fun submitOffer(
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
    val gold = candidate ?: return
    // Clearing the error first keeps a message from an earlier attempt from staying next to the
    // new one.
    writeBusy(busy, true); writeError(error, null)
    scope.launch {
        // A thrown failure goes to onFailure as a user message; on success the when covers every
        // GaraOfferOutcome case.
        attempt { offerAttempt(client, card, gold, netOffer, confirmLow) }.onSuccess { outcome ->
            when (outcome) {
                is GaraOfferOutcome.Sent ->
                    onDone(t("Proposta mandata. L'esito lo trovi in «Le mie gare»."), BkChipTone.Ok)
                is GaraOfferOutcome.LowPrice ->
                    writeLowPrice(lowPrice, netOffer ?: gold.listNet ?: 0.0)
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
    listNet: Double?,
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
    val accept = GareLogic.acceptList(candidate?.listNet, listNet)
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
        attempt { declineAttempt(client, card) }
            .onSuccess { onDone(t("Segnato: questa gara non te la riproponiamo."), BkChipTone.Ok) }
            .onFailure { writeError(error, userMessage(it)) }
        // Cleared after either handler, so the decline button comes back whether or not the call
        // succeeded.
        writeBusy(busy, false)
    }
}
