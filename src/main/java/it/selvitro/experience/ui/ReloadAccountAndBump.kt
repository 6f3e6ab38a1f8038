/*
 * Runs the caller's reload step first and bumps DataRefresh afterwards.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.DataRefresh

/**
 * Rilegge l'account e notifica tutti gli schermi che i dati sono cambiati.
 */
suspend fun reloadAccountAndBump(reloadAccount: suspend () -> Unit) {
    reloadAccount()
    // If reloadAccount throws, the exception propagates and no bump happens.
    DataRefresh.bump()
}
