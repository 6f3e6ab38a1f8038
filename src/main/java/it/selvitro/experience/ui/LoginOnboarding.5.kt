/*
 * Builds pieces of the login onboarding flow: a heading block and two handlers for the onboarding
 * form. submitEmail normalizes the entered email and reports it without a check result.
 * advanceOnboarding clears earlier errors, blocks steps that fail canAdvance, steps forward, and
 * on the review step launches submitOnboarding in the caller's scope. All state is passed in as
 * MutableState holders.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.design.BkColor
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.OnboardingStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun Title(s: String, sub: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Txt(s, size = 28, weight = FontWeight.Bold)
        Txt(sub, size = 15, color = BkColor.muted)
    }
}

private fun submitEmail(
    formState: androidx.compose.runtime.MutableState<OnboardingForm>,
    onEmailChecked: (String, Boolean?) -> Unit,
) {
    onEmailChecked(formState.value.email.trim().lowercase(), null)
}

// Validates the current step; moves to the next one, or submits the form on the review step.
private fun advanceOnboarding(
    scope: CoroutineScope,
    error: androidx.compose.runtime.MutableState<String?>,
    color: androidx.compose.runtime.MutableState<Boolean>,
    formState: androidx.compose.runtime.MutableState<OnboardingForm>,
    showValidation: androidx.compose.runtime.MutableState<Boolean>,
    validationPulse: androidx.compose.runtime.MutableState<Int>,
    success: androidx.compose.runtime.MutableState<Boolean>,
    onEmailChecked: (String, Boolean?) -> Unit,
    apiClient: ApiClient,
    authStore: GoTrueAuthStore,
) {
    error.value = null
    color.value = false
    if (!formState.value.canAdvance()) {
        showValidation.value = true
        // The counter changes even when showValidation is already true, so each failed attempt
        // still updates state.
        validationPulse.value++
        return
    }
    showValidation.value = false
    if (formState.value.step != OnboardingStep.Review) {
        formState.value = formState.value.next()
        return
    }
    // success becomes true before the coroutine starts, so it is already set while the submission
    // runs.
    success.value = true
    // The payload is built before launching, so the coroutine gets the form as it was at this tap.
    val payload = formState.value.payload()
    scope.launch {
        submitOnboarding(onEmailChecked, payload, apiClient, authStore, error, color, success)
    }
}
