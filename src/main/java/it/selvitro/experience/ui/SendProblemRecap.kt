package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ServiceRecap

// Segnala un problema sul servizio, con l'identificativo scelto e la nota ripulita dagli spazi.
suspend fun sendProblemRecap(api: ApiClient, recap: ServiceRecap, serviceId: String, note: MutableState<String>): ServiceRecap =
    api.answerRecap(recap.id, "problem", serviceId, note.value.trim())
