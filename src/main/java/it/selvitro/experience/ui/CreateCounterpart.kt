/*
 * Builds a create request from the counterpart form: the name is trimmed, and blank optional
 * fields are sent as null, not as empty strings.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient

internal suspend fun createCounterpart(api: ApiClient, kindState: MutableState<String>, nameState: MutableState<String>, phoneState: MutableState<String>, emailState: MutableState<String>, notesState: MutableState<String>) {
    // Kind is passed as stored, without trimming.
    val kind = kindState.value
    val name = nameState.value.trim()
    // For example, "  " trims to "", which ifEmpty turns into null.
    val phone = phoneState.value.trim().ifEmpty { null }
    val email = emailState.value.trim().ifEmpty { null }
    val notes = notesState.value.trim().ifEmpty { null }
    api.createCounterpart(kind, name, phone, email, notes)
}
