/*
 * Handles picked photos in order, reading each off the main thread then uploading it; a problem
 * with one photo sets the shared error and moves on to the next.
 */
package it.selvitro.experience.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ExperienceDraft
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads each picked photo and appends the value returned by the upload to the
 * draft's images. Clears the uploading flag once every photo has been handled.
 */
suspend fun pickPhotos(
    uris: List<Uri>,
    context: Context,
    error: MutableState<String?>,
    api: ApiClient,
    draft: MutableState<ExperienceDraft>,
    uploading: MutableState<Boolean>,
) {
    for (uri in uris) {
        val b64 = withContext(Dispatchers.IO) {
            // Any read or encoding exception becomes null, so only this photo is skipped.
            runCatching { base64Jpeg(context, uri) }.getOrNull()
        }
        if (b64 == null) {
            error.value = t("Foto non leggibile.")
            continue
        }
        attempt { api.uploadPhoto(b64) }
            .onSuccess { path ->
                if (draft.value.images.contains(path)) {
                    error.value = t("Questa foto c'è già nella scheda.") // dedupe
                } else {
                    // A new copy is assigned so observers see the change; each check reads the
                    // latest images, so repeats within one batch are caught too.
                    draft.value = draft.value.copy(images = draft.value.images + path)
                }
            }
            .onFailure { error.value = it.userMessage() }
    }
    // Reset only after the whole loop, so the flag stays set through every upload.
    uploading.value = false
}
