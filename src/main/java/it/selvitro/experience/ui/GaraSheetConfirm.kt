/*
 * Private helpers for the gara sheet: setters that each write one Compose MutableState,
 * plus two confirm handlers built on them. The amount handler sets a Boolean flag, then stores the
 * amount as text. The submit handler clears a nullable Double state, then hands it to
 * submitOffer.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.GaraCandidate
import it.selvitro.experience.data.GaraCard
import it.selvitro.experience.data.GareLogic
import it.selvitro.experience.data.Money
import kotlinx.coroutines.CoroutineScope

// State setters and the amount and submit handlers used by the gara sheet.
// The amount is clamped to the cap before it is written back as text.
private fun garaSheetAmountConfirm(amount: Double, cap: Double, changing: MutableState<Boolean>, netText: MutableState<String>) {
  // The flag is set before the text; both writes notify readers of these states.
  writeChanging(changing, true)
  // If GareLogic.overCap(amount, cap) holds, the cap is formatted instead, e.g. amount 120 with cap 100 gives
  // Money.field(100.0).
  setNetText(netText, Money.field(if (GareLogic.overCap(amount, cap)) cap else amount))
}

private fun garaSheetSubmitConfirm(netOffer: Double, lowPrice: MutableState<Double?>, candidate: GaraCandidate, scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, client: ApiClient, card: GaraCard, onDone: (String, BkChipTone) -> Unit, serverMaxNet: MutableState<Double?>, changing: MutableState<Boolean>, netText: MutableState<String?>) {
  // submitOffer receives this same state, so it starts with null.
  setLowPrice(lowPrice, null)
  // Passes the amount netOffer and a literal true, forwarding the scope, client and card unchanged.
  submitOffer(candidate, scope, busy, error, client, card, onDone, lowPrice, serverMaxNet, changing, netText, netOffer, true)
}

/**
 * Writing MutableState.value makes Compose recompose the readers of this state.
 */
private fun setTextState2(state: MutableState<String>, s: String) {
  state.value = s
}

private fun setNetText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setTextState15(state: MutableState<String>, s: String) {
  state.value = s
}

/**
 * Null is accepted here, and the submit handler passes it.
 */
private fun setLowPrice(state: MutableState<Double?>, value: Double?) {
  state.value = value
}

private fun setDoubleState21(state: MutableState<Double?>, d: Double?) {
  state.value = d
}

private fun setTextState24(state: MutableState<String>, s: String) {
  state.value = s
}
