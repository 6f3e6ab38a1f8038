package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ServiceRecap

// Conferma il riepilogo del servizio.
suspend fun ackRecap(api: ApiClient, recap: ServiceRecap): ServiceRecap =
    api.answerRecap(recap.id, "ack")
