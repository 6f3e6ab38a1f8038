/*
 * Sets a resource's flag by id; failures are not caught here.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Resource

suspend fun resourcesSheetSetResource(api: ApiClient, resource: Resource, value: Boolean) {
    api.setResource(resource.id, value)
}
