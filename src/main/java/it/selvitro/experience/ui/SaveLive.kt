package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Experience
import it.selvitro.experience.data.LiveSaveResult
import kotlinx.serialization.json.JsonObject

/**
 * Saves a live experience through its own update endpoint, sending only the
 * given changes, and returns the resulting [LiveSaveResult].
 */
suspend fun saveLive(api: ApiClient, e: Experience, changes: JsonObject): LiveSaveResult =
    api.updateExperienceLive(e.id, changes)
