/*
 * Posts the form body for the offer's id and calls onSaved once the call returns. It then shows a
 * pause text or navigates back.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Offer
import it.selvitro.experience.data.OfferText
import it.selvitro.experience.data.PricesForm

// Salva i prezzi dell'offerta; se l'offerta risulta in pausa mostra l'esito, altrimenti torna indietro.
internal suspend fun savePricesRequest(client: ApiClient, offer: Offer, onSaved: () -> Unit, onBack: () -> Unit, form: MutableState<PricesForm>, outcome: MutableState<String?>) {
    val result = client.savePrices(offer.id, form.value.body())
    onSaved()
    // A paused status keeps the screen open by setting outcome instead of calling onBack.
    if (result.status == "paused") outcome.value = OfferText.pause(offer, result) else onBack()
}
