/*
 * Archives a counterpart by its id; any exception from the client reaches the caller.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Counterpart

internal suspend fun archiveCounterpart(api: ApiClient, counterpart: Counterpart) {
    api.archiveCounterpart(counterpart.id)
}
