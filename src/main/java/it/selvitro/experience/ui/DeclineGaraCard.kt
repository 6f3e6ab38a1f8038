/*
 * Declines one gara card through the API.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.GaraCard

/** Declines a gara card by its job id. */
private suspend fun declineGaraCard(api: ApiClient, g: GaraCard) {
    // Only the card's job id is sent.
    api.declineGara(g.jobId)
}
