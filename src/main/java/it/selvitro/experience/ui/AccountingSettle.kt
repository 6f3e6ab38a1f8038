/*
 * Settles one accounting service for a party, sending only the service id.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.AccountingService
import it.selvitro.experience.data.ApiClient

internal suspend fun accountingSettle(api: ApiClient, service: AccountingService, party: String) {
    api.settle(service.id, party)
}
