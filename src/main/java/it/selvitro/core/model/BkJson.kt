/*
 * The shared JSON configuration of the operator API and of the drafts kept on the device: unknown
 * keys from a newer server are ignored, and null values are left out of what is written.
 */
package it.selvitro.core.model

import kotlinx.serialization.json.Json

/** Json condiviso: ignora le chiavi sconosciute e non scrive i null. */
val bkJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}
