/*
 * Creates a resource named n through the API without catching failures.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient

suspend fun createResourceBlock(
    api: ApiClient,
    n: String,
) {
    api.createResource(n)
}
