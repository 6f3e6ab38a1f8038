/*
 * Handles picked photos in order, reading each off the main thread then uploading it; a problem
 * with one photo sets the shared error and moves on to the next. base64Jpeg turns one picked photo
 * into the base64 JPEG that the upload takes.
 */
package it.selvitro.experience.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ExperienceDraft
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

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

/** La foto di [uri] rifatta in JPEG e scritta in base64, come la vuole l'upload; lancia se non è un'immagine. */
internal fun base64Jpeg(context: Context, uri: Uri): String {
    val bitmap = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        ?: error("not an image: $uri")
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
