/*
 * Fetches the external service that an edit target points to, by its id.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ExtService

internal suspend fun fetchExtServiceForEdit(client: ApiClient, target: ExtEditTarget): ExtService {
    // Any target other than ById throws ClassCastException here.
    val id = (target as ExtEditTarget.ById).id
    return client.extService(id)
}
