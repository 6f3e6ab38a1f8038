/*
 * Opens the chat thread for a booking and navigates to it, or shows an amber toast with the
 * failure's user message.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.BookingSheet
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage

suspend fun openBookingChat(
    api: ApiClient,
    sheet: BookingSheet,
    onClose: () -> Unit,
    openChat: (String) -> Unit,
    toast: MutableState<BkToastData>
) {
    attempt { api.openRequestChat(sheet.id) }.onSuccess { threadId ->
        onClose()
        openChat(threadId)
    }.onFailure {
        toast.value = BkToastData(userMessage(it), BkChipTone.Amber)
    }
}
