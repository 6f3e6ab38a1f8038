/*
 * Shows shared departures that fell below their minimum head count and lets the manager either
 * keep each one or cancel it after a confirmation dialog. SharedDeparturesSection filters the
 * incoming list, draws one card per departure, and sends both actions through decide, which posts
 * the choice to the API client in a coroutine. Remembered state links the two: pendingKey marks
 * the request in flight and disables every button, confirmCancel holds the departure awaiting
 * confirmation, and outcome and error carry the last result. After a successful decision onChanged
 * is called so the caller can reload the list.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupervisorAccount
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccCardTint
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Dates
import it.selvitro.experience.data.SharedDeparture
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import it.selvitro.experience.data.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared departures below their minimum. While a departure awaits the manager's call, one tap
 * keeps it; the alternative is the explicit "cancel date" action behind a confirmation, which
 * refunds the paying guests.
 */
@Composable
fun SharedDeparturesSection(departures: List<SharedDeparture>, onChanged: () -> Unit) {
    val api = ExperienceAppGraph.api
    val scope = rememberCoroutineScope()
    // Holds the departure id joined with the decision, so id "d7" with "go" gives "d7go". Only the
    // matching button shows loading, while any non-null value disables all buttons.
    var pendingKey by remember { mutableStateOf<String?>(null) }
    var confirmCancel by remember { mutableStateOf<SharedDeparture?>(null) }
    var outcome by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Escalated departures stay listed even when they no longer await the manager, so their card
    // can say the decision has moved on.
    val awaiting = departures.filter { it.awaiting || it.state == "escalated" }

    // Sits before the early return, so an open confirmation still renders when no departures
    // remain in the list.
    confirmCancel?.let { d ->
        AlertDialog(
            onDismissRequest = { confirmCancel = null },
            title = { Text(t("Annullare la partenza di questa data?")) },
            text = {
                Txt(
                    tf("I clienti che hanno pagato (%d persone) ricevono il rimborso totale e un avviso nella loro lingua. La privata di quel giorno resta prenotabile.", d.refundable), size = 14, color = BkColor.muted,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmCancel = null
                    decide(scope, { pendingKey = it }, { error = it }, { outcome = it }, api, onChanged, d, "cancel")
                }) { Text(t("Sì, annulla la data")) }
            },
            dismissButton = { TextButton(onClick = { confirmCancel = null }) { Text(t("No")) } },
            containerColor = BkColor.card,
        )
    }

    // A non-null outcome keeps the section on screen after a decision, even when the refreshed
    // list comes back empty, so the result message stays visible.
    if (awaiting.isEmpty() && outcome == null) return

    NccSectionTitle(t("Partenze sotto il minimo"))
    for (d in awaiting) {
        // Amber marks departures still waiting on the manager. Escalated ones get the plain card
        // and the note in the else branch.
        NccCard(tint = if (d.awaiting) NccCardTint.Amber else NccCardTint.Plain) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Txt(
                    tf("Sotto il minimo: %d su %d", d.paid, d.min),
                    size = 16, weight = FontWeight.Bold, color = NccColor.amberText,
                    modifier = Modifier.testTag("departure-below-" + d.id),
                )
                // The external-guests line appears only when that count is positive.
                if (d.externalGuests > 0) {
                    Txt(
                        tf("Contano anche %d persone dei tuoi servizi esterni.", d.externalGuests), size = 13, color = BkColor.muted,
                        modifier = Modifier.testTag("departure-external-" + d.id),
                    )
                }
                Txt(d.title, size = 15, weight = FontWeight.SemiBold)
                Txt(Dates.short(d.date) + " · " + d.time, size = 14, color = BkColor.muted)
                if (d.awaiting) {
                    Txt(t("Decidi tu entro 24 ore dalla partenza, poi decide SelviTro."), size = 13, color = BkColor.muted)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        val goKey = d.id + "go"
                        NccButton(t("Parto lo stesso"), NccButtonStyle.Navy, loading = pendingKey == goKey, enabled = pendingKey == null, modifier = Modifier.weight(1f).testTag("departure-go-" + d.id)) { decide(scope, { pendingKey = it }, { error = it }, { outcome = it }, api, onChanged, d, "go") }
                        // This button only opens the dialog. The "cancel" request starts from the
                        // dialog's confirm button, so this button never shows a loading state.
                        NccButton(t("Annullo la data"), NccButtonStyle.Outline, enabled = pendingKey == null, modifier = Modifier.weight(1f).testTag("departure-cancel-" + d.id)) { confirmCancel = d }
                    }
                } else {
                    NoteRow(Icons.Filled.SupervisorAccount, t("Ora decide SelviTro: ti scriviamo dalla tab Messaggi."))
                }
            }
        }
    }
    outcome?.let { Txt(it, size = 14, weight = FontWeight.SemiBold, color = NccColor.okInk, modifier = Modifier.testTag("departure-outcome")) }
    error?.let { ErrorText(it, "departure-error") }
}

/**
 * Clears any earlier error and outcome and marks the tapped action as pending before the request
 * starts. It then launches the call in the composable's scope and turns the returned state into a
 * message, with failures converted through userMessage.
 */
private fun decide(
    scope: CoroutineScope,
    setKey: (String?) -> Unit,
    setError: (String?) -> Unit,
    setOutcome: (String?) -> Unit,
    client: ApiClient,
    onChanged: () -> Unit,
    departure: SharedDeparture,
    decision: String,
) {
    setKey(departure.id + decision)
    setError(null)
    setOutcome(null)
    scope.launch {
        attempt { client.decideDeparture(departure.id, decision) }
            .onSuccess {
                setOutcome(
                    if (it.state == "go") t("Confermato: la partenza resta in programma.")
                    else tf("Partenza annullata: %d clienti rimborsati.", it.refunded ?: 0),
                )
                // Runs only on success, so the caller reloads departures only after a decision the
                // server accepted.
                onChanged()
            }
            .onFailure { setError(userMessage(it)) }
        // Runs once attempt returns, whether it succeeded or failed, so the buttons become usable
        // again in both cases.
        setKey(null)
    }
}
