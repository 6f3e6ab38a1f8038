/*
 * Declines a gara card by sending its job id to the API.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.GaraCard

suspend fun declineGara(api: ApiClient, card: GaraCard) {
    api.declineGara(card.jobId)
}
