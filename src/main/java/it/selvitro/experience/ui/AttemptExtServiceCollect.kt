/*
 * Runs the collect-and-reload step and turns any failure into a user message in the error state;
 * because onDone is called inside that step, it runs only after the reload has finished.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState

import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ExtService
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.userMessage

internal suspend fun attemptExtServiceCollect(api: ApiClient, s: ExtService, onDone: () -> Unit, serviceState: MutableState<ExtService?>, errorState: MutableState<String?>, savingState: MutableState<Boolean>) {
    attempt { collectAndReloadExtService(api, s, onDone, serviceState) }
        .onFailure { e -> errorState.value = userMessage(e) }
    // The saving flag is cleared whether the attempt succeeded or failed.
    savingState.value = false
}
