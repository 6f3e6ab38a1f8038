/*
 * Renders one card that edits the per-person and per-group nets of an ExperienceDraft, built as a
 * toggle and an optional pair of fields for each. Every control passes set, the current draft and
 * the new input to a matching helper, so the caller must recompose with whatever draft set
 * receives for changes to show.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccSeparator
import it.selvitro.experience.data.ExperienceDraft
import it.selvitro.experience.data.t

// Edits the shared (per person) and private (per group) nets of an experience draft;
// the net and seat/group fields only show while their toggle is on.
@Composable
fun NetsEditor(d: ExperienceDraft, set: (ExperienceDraft) -> Unit) {
  NccCard { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    ToggleRow(t("Condivisa (a persona)"), d.sharedEnabled, onToggle = { sharedToggled(set, d, it) }, testTag = "exp-shared")
    // The fields are composed only while the toggle is on; hiding them does not change the draft
    // values here.
    if (d.sharedEnabled) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      // Equal weights give the two fields half the row each; Decimal only changes the keyboard
      // shown and does not validate the text.
      FieldBox(t("Netto a persona"), d.sharedNet, { sharedNetChanged(set, d, it) }, Modifier.weight(1f), "€", KeyboardType.Decimal, testTag = "exp-shared-net")
      FieldBox(t("Posti"), d.seats, { seatsChanged(set, d, it) }, Modifier.weight(1f), keyboard = KeyboardType.Number, testTag = "exp-seats")
    }
    NccSeparator()
    ToggleRow(t("Privata (per gruppo)"), d.privateEnabled, onToggle = { privateToggled(set, d, it) }, testTag = "exp-private")
    if (d.privateEnabled) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      FieldBox(t("Netto del gruppo"), d.privateNet, { privateNetChanged(set, d, it) }, Modifier.weight(1f), "€", KeyboardType.Decimal, testTag = "exp-private-net")
      // Number requests a digits-only keyboard for the group size.
      FieldBox(t("Fino a persone"), d.maxGroup, { maxGroupChanged(set, d, it) }, Modifier.weight(1f), keyboard = KeyboardType.Number, testTag = "exp-max-group")
    }
    // A fixed muted note at 13 size, shown whether or not either net is enabled.
    Txt(t("Inserisci solo il tuo netto: il prezzo al cliente lo calcola ExampleCo."), 13, color = BkColor.muted)
  } }
}
