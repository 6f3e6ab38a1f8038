/*
 * Wraps savePricesRequest in attempt, so a failure becomes a user message in error. Outcome and
 * navigation stay with the request. saveOffer runs the same flow on the form and setters.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Offer
import it.selvitro.experience.data.PricesForm
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage

// Esegue il salvataggio dei prezzi, riporta l'eventuale errore e chiude lo stato di salvataggio.
internal suspend fun savePricesFlow(client: ApiClient, offer: Offer, onSaved: () -> Unit, onBack: () -> Unit, form: MutableState<PricesForm>, outcome: MutableState<String?>, error: MutableState<String?>, saving: MutableState<Boolean>) {
    attempt { savePricesRequest(client, offer, onSaved, onBack, form, outcome) }.onFailure { error.value = userMessage(it) }
    // Runs after both success and failure, so the saving flag always ends false.
    saving.value = false
}

/** Lo stesso salvataggio per chi passa il modulo e i setter invece degli stati. */
internal suspend fun saveOffer(client: ApiClient, offer: Offer, form: PricesForm, setSaving: (Boolean) -> Unit, setError: (String?) -> Unit, setOutcome: (String?) -> Unit, onSaved: () -> Unit, onBack: () -> Unit) =
    savePricesFlow(client, offer, onSaved, onBack, mutableStateOf(form), Relay(null, setOutcome), Relay(null, setError), Relay(true, setSaving))
