/*
 * Lays out the onboarding screen in three vertical regions: a fixed header with a back or close
 * control and a stepper, a scrolling middle with the current step's form and any problems, error
 * or login button, and a pinned footer with the next or submit button. The caller owns all state
 * as MutableState holders. This composable reads them to decide what to show and passes them on to
 * back, onLoginClick and onNextClick, which act and write results back. Each step form reports
 * edits by replacing formState.value with a new OnboardingForm, which recomposes the screen.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.design.BkStepper
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.OnboardingForm
import it.selvitro.experience.data.OnboardingStep
import it.selvitro.experience.data.t

import kotlinx.coroutines.CoroutineScope

// Contenuto della schermata di onboarding: header, stepper, form dello step
// corrente e pulsanti di navigazione.
@Composable
internal fun OnboardingScreenContent(
    formState: MutableState<OnboardingForm>,
    onBack: Function2<*, *, *>,
    nextEnabledState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    loginVisibleState: MutableState<Boolean>,
    problemsVisibleState: MutableState<Boolean>,
    client: ApiClient,
    authStore: GoTrueAuthStore,
    scrollState: ScrollState,
    maxWidth: Dp,
    scope: CoroutineScope
) {
    // Status bar, keyboard and navigation bar insets are applied to the outer column, so the
    // footer button rises above the soft keyboard instead of being covered by it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header fisso (back + stepper).
        Column(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .fillMaxWidth()
                .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Freccia indietro a sinistra, lockup "Experience" al centro,
            // in un riquadro ad altezza fissa.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The lambda is remembered with formState and onBack as keys, so recompositions
                // reuse one instance. It captures the state holders rather than their values, so a
                // click reads whatever they hold at that moment.
                val goTo = remember(formState, onBack) {
                    {
                        back(onBack, problemsVisibleState, errorState, formState)
                    }
                }
                // On the Activity step the icon is Close instead of ArrowBack, but both call back
                // through the same goTo lambda.
                BackArrow(
                    onClick = goTo,
                    modifier = Modifier.align(Alignment.CenterStart),
                    icon = if (formState.value.step == OnboardingStep.Activity) Icons.Filled.Close else Icons.AutoMirrored.Filled.ArrowBack,
                )
                // The brand is aligned to the centre of the same fixed-height Box as the arrow, so
                // it stays centred no matter how wide the arrow is.
                ExperienceBrand(
                    size = 80.dp,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // stepIndex comes from step.ordinal, so these five labels must follow the declaration
            // order of OnboardingStep. Reordering either one highlights the wrong label.
            val labels = listOf(t("Attività"), t("Tipologie"), t("Zona"), t("Esperienza"), t("Invio"))
            BkStepper(
                labels = labels,
                stepIndex = formState.value.step.ordinal,
            )
        }
        // weight(1f) gives this region only the height left between header and footer, so it is
        // the only part that scrolls. scrollState comes from the caller, which can therefore read
        // or reset the position.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = maxWidth)
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The when is exhaustive over OnboardingStep and shows one form per step. Each
                // branch is its own call site, so every step remembers its own onChange, keyed on
                // formState.
                when (formState.value.step) {
                    OnboardingStep.Activity -> {
                        val onChange = remember(formState) { { newForm: OnboardingForm -> formState.value = newForm } }
                        Activity(formState.value, onChange)
                    }
                    OnboardingStep.Categories -> {
                        val onChange = remember(formState) { { newForm: OnboardingForm -> formState.value = newForm } }
                        Categories(formState.value, onChange)
                    }
                    OnboardingStep.Zone -> {
                        val onChange = remember(formState) { { newForm: OnboardingForm -> formState.value = newForm } }
                        Zone(formState.value, onChange)
                    }
                    OnboardingStep.FirstExperience -> {
                        val onChange = remember(formState) { { newForm: OnboardingForm -> formState.value = newForm } }
                        FirstExperience(formState.value, onChange)
                    }
                    OnboardingStep.Review -> {
                        val onChange = remember(formState) { { newForm: OnboardingForm -> formState.value = newForm } }
                        Review(formState.value, onChange)
                    }
                }
                // problems() is recomputed from the current form on every recomposition, so the
                // list follows the user's edits while the box is visible.
                if (problemsVisibleState.value) {
                    ProblemsBox(formState.value.problems())
                }
                // The value is copied into a local because a property read through the
                // MutableState interface cannot be smart-cast to non-null.
                val error = errorState.value
                if (error != null) {
                    ErrorText(error, "onboarding-error")
                }
                // The login button exists only while loginVisibleState is true. That holder is
                // also handed to onNextClick.
                if (loginVisibleState.value) {
                    NccButton(
                        text = t("Accedi"),
                        modifier = Modifier.testTag("onboarding-go-login"),
                        style = NccButtonStyle.Outline,
                        onClick = remember(onBack, formState) { {
                            onLoginClick(onBack, formState)
                        } },
                    )
                }
            }
        }
        // The footer sits outside the scrolling Box, so it stays pinned at the bottom. It uses the
        // same max width and 20.dp side padding as the content above.
        Box(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The label becomes "Invia in verifica" on the Review step. enabled reads
            // nextEnabledState, which onNextClick also receives along with busyState.
            NccButton(
                text = t(if (formState.value.step == OnboardingStep.Review) "Invia in verifica" else "Continua"),
                modifier = Modifier.testTag("onboarding-next"),
                style = NccButtonStyle.Navy,
                enabled = nextEnabledState.value,
                onClick = remember(
                    formState,
                    scope,
                    client,
                    authStore,
                    onBack
                ) {
                    {
                        // All state holders, the scope, client and authStore are passed to
                        // onNextClick, so it can launch the step's work in a coroutine and update
                        // error, login, problems, busy and enabled state from there.
                        onNextClick(
                            scope,
                            errorState,
                            loginVisibleState,
                            formState,
                            problemsVisibleState,
                            busyState,
                            nextEnabledState,
                            onBack,
                            client,
                            authStore
                        )
                    }
                },
            )
        }
    }
}
