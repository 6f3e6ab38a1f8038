/*
 * Returns the API client's resource list for scheduling, without catching failures.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.Resource

suspend fun fetchScheduleResources(api: ApiClient): List<Resource> = api.resources()
