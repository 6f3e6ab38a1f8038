/*
 * Private helpers for the gara sheet: numbered setters that each write one Compose MutableState,
 * plus two confirm handlers built on them. The amount handler sets a Boolean flag, then stores the
 * amount as text. The submit handler clears a nullable Double state, then hands it to
 * garaSheetSubmit.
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
private fun garaSheetAmountConfirm(d: Double, d1: Double, state: MutableState<Boolean>, state1: MutableState<String>) {
  // The flag is set before the text; both writes notify readers of these states.
  writeChanging(state, true)
  // If GareLogic.overCap(d, d1) holds, the cap is formatted instead, e.g. d 120 with cap 100 gives
  // Money.field(100.0).
  setTextState9(state1, Money.field(if (GareLogic.overCap(d, d1)) d1 else d))
}

private fun garaSheetSubmitConfirm(d: Double, state: MutableState<Double?>, candidate: GaraCandidate, scope: CoroutineScope, state1: MutableState<Boolean>, state2: MutableState<String?>, client: ApiClient, card: GaraCard, function: (String, BkChipTone) -> Unit, state3: MutableState<Double?>, state4: MutableState<Boolean>, state5: MutableState<String?>) {
  // garaSheetSubmit receives this same state, so it starts with null.
  setDoubleState18(state, null)
  // Passes the amount d and a literal true, forwarding the scope, client and card unchanged.
  submitOffer(candidate, scope, state1, state2, client, card, function, state, state3, state4, state5, d, true)
}

/**
 * Writing MutableState.value makes Compose recompose the readers of this state.
 */
private fun setTextState2(state: MutableState<String>, s: String) {
  state.value = s
}

private fun setTextState9(state: MutableState<String>, s: String) {
  state.value = s
}

private fun setTextState15(state: MutableState<String>, s: String) {
  state.value = s
}

/**
 * Null is accepted here, and the submit handler passes it.
 */
private fun setDoubleState18(state: MutableState<Double?>, d: Double?) {
  state.value = d
}

private fun setDoubleState21(state: MutableState<Double?>, d: Double?) {
  state.value = d
}

private fun setTextState24(state: MutableState<String>, s: String) {
  state.value = s
}
