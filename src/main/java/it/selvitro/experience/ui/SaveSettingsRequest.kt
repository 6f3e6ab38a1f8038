package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.DirectSettings

// Salva le impostazioni dirette e restituisce quelle confermate dal backend.
internal suspend fun saveSettingsRequest(client: ApiClient, settings: DirectSettings): DirectSettings = client.saveSettings(settings)
