/*
 * Submits an offer on a gara card for one candidate's inventory item, passing the nullable net
 * amount and the confirmLow flag unchanged to the API and returning its outcome.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.GaraCandidate
import it.selvitro.experience.data.GaraCard
import it.selvitro.experience.data.GaraOfferOutcome

suspend fun submitGara(
    api: ApiClient,
    card: GaraCard,
    candidate: GaraCandidate,
    net: Double?,
    confirmLow: Boolean,
): GaraOfferOutcome = api.offerGara(card.jobId, candidate.inventoryId, net, confirmLow)
