/*
 * Chooses update or create by whether an existing experience is given; onSaved runs only after the
 * chosen call returns, so a throwing call skips it.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Experience
import it.selvitro.experience.data.ExperienceBody

/** Server-write side of save: updates if editing an existing one, otherwise
 *  creates, then calls [onSaved]. Returns normally on success. */
suspend fun saveExperience(
    existing: Experience?,
    api: ApiClient,
    body: ExperienceBody,
    onSaved: () -> Unit,
) {
    if (existing != null) api.updateExperience(existing.id, body)
    else api.createExperience(body)
    onSaved()
}
