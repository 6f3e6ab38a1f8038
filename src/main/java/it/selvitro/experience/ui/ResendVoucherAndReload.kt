/*
 * Asks the server to resend a booking's voucher, then shows a toast with the outcome and, on
 * success, reloads the sheet into the given states.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.BookingSheet
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.userMessage

suspend fun resendVoucherAndReload(
    api: ApiClient,
    sheet: BookingSheet,
    toast: MutableState<BkToastData>,
    requestId: String,
    sheetState: MutableState<BookingSheet?>,
    errorState: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    attempt { api.resendVoucher(sheet.id) }
        .onSuccess {
            toast.value = BkToastData(t("Voucher reinviato al cliente."), BkChipTone.Ok)
            // The reload uses requestId, not sheet.id, and writes into sheetState and errorState.
            api.loadSheet(requestId, sheetState, errorState)
        }
        .onFailure { toast.value = BkToastData(userMessage(it), BkChipTone.Danger) }
    // Cleared after either outcome; on success, this happens only after the reload has finished.
    sending.value = false
}
