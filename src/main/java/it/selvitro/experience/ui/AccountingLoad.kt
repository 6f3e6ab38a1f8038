/*
 * Loads an accounting month by passing the same month, data and error states straight to
 * accountingSheetLoad.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.AccountingMonth
import it.selvitro.experience.data.ApiClient

internal suspend fun accountingLoad(api: ApiClient, monthState: MutableState<String>, dataState: MutableState<AccountingMonth?>, errorState: MutableState<String?>) {
    accountingSheetLoad(api, monthState, dataState, errorState)
}
