/*
 * Supplies small state helpers for the login and onboarding screens. The draft updaters copy an
 * ExperienceDraft with one field replaced and pass the copy to a callback, leaving the original
 * untouched. A debug helper turns the debug screen value into a complete OnboardingForm set to one
 * step. The assign functions write a value into a Compose MutableState, so anything reading that
 * state recomposes.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.MutableState
import it.selvitro.experience.DebugScreen
import it.selvitro.experience.data.ExperienceCategory
import it.selvitro.experience.data.ExperienceDraft
import it.selvitro.experience.data.OnboardingForm
import it.selvitro.experience.data.OnboardingStep
import it.selvitro.experience.data.ThresholdOption

// Field updates used by NetsEditor: each one hands a copy of the draft with a
// single field changed to the editor's callback.

private fun copyDraftWithFlag(
    update: (ExperienceDraft) -> Unit,
    d: ExperienceDraft, b: Boolean,
) = update(d.copy(prepayment = b))

/**
 * Text fields such as the deposit percent are stored exactly as typed; nothing here parses or
 * bounds them, so checks must happen where the draft is used.
 */
private fun copyDraftWithText7(
    update: (ExperienceDraft) -> Unit,
    d: ExperienceDraft, t: String,
) = update(d.copy(depositPercent = t))

private fun copyDraftWithText8(
    update: (ExperienceDraft) -> Unit,
    d: ExperienceDraft, t: String,
) = update(d.copy(capacity = t))

/**
 * Only the waitlist flag changes here; capacity and capacityText keep their previous values.
 */
private fun copyDraftWithFlag9(
    update: (ExperienceDraft) -> Unit,
    d: ExperienceDraft, b: Boolean,
) = update(d.copy(allowsCapacityWaitlist = b))

private fun copyDraftWithText10(
    update: (ExperienceDraft) -> Unit,
    d: ExperienceDraft, t: String,
) = update(d.copy(capacityText = t))

private fun copyDraftWithText11(
    update: (ExperienceDraft) -> Unit,
    d: ExperienceDraft, t: String,
) = update(d.copy(acknowledgementText = t))

/**
 * DEBUG ONLY: prefilled onboarding form for previewing a single step, chosen
 * by a debug screen value of the form `onboarding-<index>` (an index into
 * [OnboardingStep.entries]). Returns `null` when no such debug screen is set
 * or the index is not valid.
 */
private fun debugOnboarding(): OnboardingForm? =
    DebugScreen.value?.removePrefix("onboarding-")?.toIntOrNull()?.let { stepIndex ->
        val step = OnboardingStep.entries.getOrNull(stepIndex) ?: return null
        // removePrefix leaves a value without the prefix unchanged, so a bare "3" also selects
        // index 3. "onboarding-x" fails toIntOrNull. An index past the last entry reaches return
        // null, which exits debugOnboarding itself because let is inline.
        val socialExperienceCategories =
            setOf(ExperienceCategory.Cooking, ExperienceCategory.GuidedTours)
        val socialReservationRequestThreshold = ThresholdOption.H72
        // The sample draft and account data are the same for every index; only step differs, so
        // the previewed step always shows filled fields.
        val socialSample = ExperienceDraft(
            title = "Corso di cucina a Sorrento",
            description = "Una mattina nella nostra cucina: mercato, pasta fatta a mano e pranzo insieme agli altri partecipanti del corso.",
            category = ExperienceCategory.Cooking,
            priceEuro = "180",
            placeText = "Piazza Tasso, Sorrento",
            prepayment = true,
            depositPercent = "60",
            capacity = "12",
            capacityText = "300",
            acknowledgementText = "8",
        )
        OnboardingForm(
            step = step,
            accountFirstName = "Mario",
            accountLastName = "Rossi",
            accountEmail = "nuovo@esempio.example",
            accountPassword = "prova12345",
            accountPhone = "+39 000 0000000",
            companyName = "Sorrento Cooking",
            companyVat = "IT01234567890",
            companyCity = "Sorrento",
            categories = socialExperienceCategories,
            zone = "Penisola Sorrentina",
            reservationRequestThreshold = socialReservationRequestThreshold,
            draft = socialSample,
        )
    }

/**
 * Each assign function overwrites the state with no trimming or checks; the string is stored
 * exactly as given.
 */
private fun assignLoginString2(mutableState: MutableState<String>, value: String) {
    mutableState.value = value
}

private fun assignLoginString5(mutableState: MutableState<String>, value: String) {
    mutableState.value = value
}

internal fun assignLoginString11(mutableState: MutableState<String>, value: String) {
    mutableState.value = value
}

internal fun assignLoginString17(mutableState: MutableState<String>, value: String) {
    mutableState.value = value
}

/**
 * The whole form is swapped at once, so any field newValue does not carry is lost rather than
 * merged.
 */
private fun assignOnboardingForm4(
    mutableState: MutableState<OnboardingForm>,
    newValue: OnboardingForm
) {
    mutableState.value = newValue
}

internal fun assignOnboardingString19(mutableState: MutableState<String>, value: String) {
    mutableState.value = value
}
