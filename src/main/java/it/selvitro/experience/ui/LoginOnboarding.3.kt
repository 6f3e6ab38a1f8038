/*
 * Maps experience categories to icons and hosts the onboarding screen's state. OnboardingScreen
 * keeps the form in saveable state, stored as a String through a Saver, and keeps UI flags in
 * plain remembered state. It passes each value and a setter lambda into screenContent inside
 * LayoutBox, so every change is written back here. System back goes through back(), which clears
 * feedback and then either closes the screen or steps the form back. Two keyed effects move the
 * scroll position when the step changes or when the block count changes.
 */
package it.selvitro.experience.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Kayaking
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.ScubaDiving
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.ExperienceCategory
import it.selvitro.experience.data.OnboardingForm
import it.selvitro.experience.data.OnboardingStep

// Icon shown for each experience category.
fun categoryIcon(c: ExperienceCategory): ImageVector = when (c) {
    // Because this when is used as an expression, it must cover every category, so a new category
    // will not compile until it gets an icon here.
    ExperienceCategory.GuidedTours -> Icons.Filled.DirectionsWalk
    ExperienceCategory.Cooking -> Icons.Filled.Restaurant
    ExperienceCategory.Kayak -> Icons.Filled.Kayaking
    ExperienceCategory.Diving -> Icons.Filled.ScubaDiving
    ExperienceCategory.Snorkeling -> Icons.Filled.WaterDrop
    ExperienceCategory.Ebike -> Icons.Filled.DirectionsBike
    ExperienceCategory.Fiat500 -> Icons.Filled.DirectionsCar
    ExperienceCategory.Trekking -> Icons.Filled.Terrain
}

/**
 * Onboarding flow. Going back from the [OnboardingStep.Activity] step calls [onClose] with
 * `(null, null)`.
 */
@Composable
fun OnboardingScreen(onClose: (token: String?, email: String?) -> Unit) {
    // api and auth are read from ExperienceAppGraph and passed to screenContent unchanged.
    val api = ExperienceAppGraph.api
    val auth = ExperienceAppGraph.auth
    // Coroutines launched in this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Saved across recreation; debugOnboarding() may supply a starting form.
    val saver = Saver<OnboardingForm, String>(
        save = { it.toSaved() },
        restore = OnboardingForm.Companion::fromSaved,
    )
    // The initializer runs only when there is no restored value, so debugOnboarding() is consulted
    // only on first creation.
    var form by rememberSaveable(stateSaver = saver) { mutableStateOf(debugOnboarding() ?: OnboardingForm()) }
    // Unlike form, this flag and busy, message and blocked use plain remember, so they reset when
    // the screen is recreated.
    var coachVisible by remember { mutableStateOf(false) }
    // Reset whenever the user navigates back.
    var showErrors by remember { mutableStateOf(false) }
    // Only the change of value restarts the effect below, and a value of 0 never scrolls.
    var blocked by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scroll = rememberScrollState()

    // Feedback is cleared before branching, so neither closing nor stepping back leaves a stale
    // error or message.
    fun back() {
        showErrors = false
        message = null
        // At the Activity step, back closes the screen instead of calling form.back().
        if (form.step == OnboardingStep.Activity) {
            onClose(null, null)
            return
        }
        // Replacing the form recomposes the screen, and if the step differs, the step-keyed effect
        // scrolls to the top.
        form = form.back()
    }
    // System back is intercepted while this screen is composed, so it always goes through back().
    BackHandler { back() }

    // Reset the scroll position to the top whenever the rendered step changes.
    LaunchedEffect(form.step) { scroll.scrollTo(0) }
    // Keyed on a count rather than a boolean, so every new block scrolls again; maxValue is read
    // when the effect runs.
    LaunchedEffect(blocked) { if (blocked > 0) scroll.animateScrollTo(scroll.maxValue) }

    LayoutBox { maxWidth, maxHeight ->
        screenContent(
            scroll = scroll,
            form = form,
            setForm = { form = it },
            onClose = onClose,
            showErrors = showErrors,
            setShowErrors = { showErrors = it },
            message = message,
            setMessage = { message = it },
            coachVisible = coachVisible,
            setCoachVisible = { coachVisible = it },
            scope = scope,
            api = api,
            auth = auth,
            isBusy = busy,
            setBusy = { busy = it },
            blocked = blocked,
            setBlocked = { blocked = it },
            maxWidth = maxWidth,
            maxHeight = maxHeight,
        )
    }
}
