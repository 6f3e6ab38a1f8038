/*
 * Runs the first booking sheet load for a request, passing the same sheet and error states to
 * loadBookingSheet.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.BookingSheet

suspend fun bookingSheetInitialLoad(
    api: ApiClient,
    requestId: String,
    sheet: MutableState<BookingSheet?>,
    error: MutableState<String?>
) {
    api.loadSheet(requestId, sheet, error)
}
