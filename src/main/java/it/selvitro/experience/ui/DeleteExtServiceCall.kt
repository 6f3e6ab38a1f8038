/*
 * Deletes an external service on the API by its id.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ExtService

internal suspend fun deleteExtService(api: ApiClient, s: ExtService) {
    api.deleteExt(s.id)
}
