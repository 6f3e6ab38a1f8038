/*
 * Creates a resource named resourceName through the API without catching failures.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient

suspend fun createResourceBlock(
    api: ApiClient,
    resourceName: String,
) {
    api.createResource(resourceName)
}
