/*
 * Unregisters push first, then logs out through the app graph's auth and bumps DataRefresh, in
 * that order.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.DataRefresh
import it.selvitro.experience.push.ExperiencePush

// Annulla la registrazione push, poi esegue il logout e aggiorna i dati.
internal suspend fun unregisterPushAndLogout() {
    ExperiencePush.unregister()
    ExperienceAppGraph.auth.logout(); DataRefresh.bump()
}
