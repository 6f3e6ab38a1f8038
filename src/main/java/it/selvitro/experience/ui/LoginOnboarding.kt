/*
 * Renders the sign-in form and, when needed, swaps it in place for the onboarding flow. All state
 * is Compose state held inside LoginScreen: the field values, a loading flag that disables both
 * buttons during a request, and an error string that drives the banner. Sign-in and
 * password-recovery calls run in a coroutine tied to the composition and write their outcome back
 * into that state, which recomposes the form. The onboarding screen returns an email and a message
 * through its callback, and these refill the form when control comes back here.
 */
package it.selvitro.experience.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccPageWidth
import it.selvitro.experience.DebugScreen
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.R
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.experience.data.DemoMode
import it.selvitro.experience.data.t
import kotlinx.coroutines.CoroutineScope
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.graphics.vector.ImageVector
import it.selvitro.experience.data.ExperienceCategory
import it.selvitro.experience.data.OnboardingForm
import it.selvitro.experience.data.OnboardingStep
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.unit.Dp
import it.selvitro.core.design.BkStepper
import it.selvitro.experience.data.ApiClient
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import it.selvitro.core.design.v2.NccRadius
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.Info
import it.selvitro.core.design.v2.NccCard
import it.selvitro.experience.data.ExperienceDraft
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.experience.data.LANGUAGE_CHOICES
import it.selvitro.experience.data.tf
import it.selvitro.core.design.v2.NccSeparator
import it.selvitro.experience.data.ThresholdOption

@Composable
fun LoginScreen() {
    val auth = ExperienceAppGraph.auth
    // The scope is tied to this composition and is cancelled when the screen leaves it, along with
    // any request still running.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Only email and needsOnboarding use rememberSaveable, so they survive configuration changes
    // and process recreation. Password, loading, error and the other flags restart from their
    // initial values.
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val forgotBusy = remember { mutableStateOf(false) }
    // Lo schermo di debug può aprirlo con uno scenario che inizia per "onboarding".
    val needsOnboardingState = rememberSaveable { mutableStateOf(DebugScreen.value?.startsWith("onboarding") == true) }
    var needsOnboarding by needsOnboardingState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    var firstLoginOnDevice by remember { mutableStateOf(false) }

    // While this flag is true, the onboarding screen replaces the whole form and the early return
    // skips composing it. The callback clears the flag, copies a non-null returned email into the
    // field and stores the returned message in notice, so the next recomposition shows the
    // form again.
    if (needsOnboarding) {
        OnboardingScreen { onboardedEmail, message ->
            needsOnboarding = false
            if (onboardedEmail != null) {
                email = onboardedEmail
            }
            notice = message
        }
        return
    }

    Box(Modifier.fillMaxSize().imePadding(), contentAlignment = Alignment.TopStart) {
        NccPage(width = NccPageWidth.Form, header = { Text("Accedi") }) {
            item {
                // Il modulo d'accesso; notice ne porta l'avviso, needsOnboarding l'iscrizione.
                with(LoginOnboardingLogin) {
                    loginFormItem(emailState, scope, auth, context, password, forgotBusy, error, noticeState, loading, needsOnboardingState)
                }
            }
        }
    }
}

/*
 * Builds the sign-in form as one item of a lazy list: email and password fields, a forgot-password
 * link, a login button, a demo entry and a signup link. All screen state lives in MutableState
 * holders supplied by the caller, and the form reads and writes them through small accessor
 * helpers. Each submit helper runs synchronously on the click: it clears old messages, raises a
 * busy flag, then launches the request on the given coroutine scope. The busy flags feed the
 * buttons' enabled and busy arguments, so the forgot link stays disabled while its request is
 * pending and the demo button while a login is pending.
 */
// Login form item of the login screen and its submit helpers.
internal object LoginOnboardingLogin {

    /**
     * Holds no state of its own; everything it shows comes from the holders passed in, so the
     * caller keeps the values across recompositions.
     */
    @Composable
    internal fun LazyItemScope.loginFormItem(
        emailState: MutableState<String>,
        scope: CoroutineScope,
        store: GoTrueAuthStore,
        context: Context,
        passwordState: MutableState<String>,
        forgotBusyState: MutableState<Boolean>,
        errorState: MutableState<String?>,
        noticeState: MutableState<String?>,
        busyState: MutableState<Boolean>,
        signupState: MutableState<Boolean>,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ExperienceBrand(size = 136.dp, modifier = Modifier.padding(top = 40.dp))
            Txt(t("Le tue esperienze, richieste e calendario in un\u0027unica app."), 16, color = BkColor.muted, align = TextAlign.Center)
            FieldBox(label = t("Email"), value = emailText(emailState), onChange = { value: String -> setEmailText(emailState, value) }, keyboard = KeyboardType.Email, testTag = "login-email")
            FieldBox(label = t("Password"), value = passwordText(passwordState), onChange = { value: String -> setPasswordText(passwordState, value) }, secure = true, testTag = "login-password")
            NccButton(t("Password dimenticata?"), NccButtonStyle.Text, enabled = !isForgotBusy(forgotBusyState), modifier = Modifier.testTag("login-forgot")) {
                submitForgot(scope, emailState, errorState, noticeState, forgotBusyState, store)
            }
            // Notice and error are independent, so both can show at once if both holders are
            // non-null.
            noticeMessage(noticeState)?.let { notice ->
                NccNotice(NccNoticeTone.Ok, notice, modifier = Modifier.testTag("login-notice"))
            }
            errorMessage(errorState)?.let { error ->
                ErrorText(error, "login-error")
            }
            // Enabled only when both fields are non-empty; the check uses the untrimmed text, so a
            // single space already counts.
            NccButton(t("Accedi"), NccButtonStyle.Navy, loading = isBusy(busyState), enabled = emailText(emailState).length > 0 && passwordText(passwordState).length > 0, modifier = Modifier.testTag("login-submit")) {
                submitLogin(scope, busyState, errorState, store, emailState, passwordState)
            }
            // Disabled while a login is running, so the demo cannot start alongside a real
            // sign-in.
            NccButton(t("Prova la demo"), NccButtonStyle.Outline, enabled = !isBusy(busyState), modifier = Modifier.testTag("login-demo")) {
                DemoMode.enter(context)
            }
            Column(modifier = Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Txt(t("Offri esperienze nel Mediterraneo?"), 14, color = BkColor.muted)
                // Only flags the request; acting on the flag is up to whoever owns signupState.
                NccButton(t("Iscrivi la tua attività"), NccButtonStyle.Outline, modifier = Modifier.testTag("login-signup")) { setSignupRequested(signupState, true) }
            }
        }
    }

    // Asks for a password reset once the email field holds an address.
    private fun submitForgot(scope: CoroutineScope, emailState: MutableState<String>, errorState: MutableState<String?>, noticeState: MutableState<String?>, forgotBusyState: MutableState<Boolean>, store: GoTrueAuthStore) {
        val email = emailText(emailState).trim().lowercase()
        // Both messages are cleared first so a stale result never sits beside the new one.
        setErrorMessage(errorState, null)
        setNoticeMessage(noticeState, null)
        // The only validation is the presence of "@": an empty field fails, while "a@" passes.
        if (!email.contains("@")) {
            setErrorMessage(errorState, t("Scrivi la tua email, poi tocca di nuovo «Password dimenticata?»."))
            return
        }
        // The flag is raised before launching so the link disables at once, before the coroutine
        // starts.
        setForgotBusy(forgotBusyState, true)
        scope.launch {
            // The notice, error and busy holders are handed over so the request can report its
            // outcome.
            forgotPasswordRequest(store, email, noticeState, errorState, forgotBusyState)
        }
    }

    /**
     * Does no validation of its own; it relies on the login button being enabled only when both
     * fields have text.
     */
    private fun submitLogin(scope: CoroutineScope, busyState: MutableState<Boolean>, errorState: MutableState<String?>, store: GoTrueAuthStore, emailState: MutableState<String>, passwordState: MutableState<String>) {
        setBusy(busyState, true)
        setErrorMessage(errorState, null)
        scope.launch {
            // The holders, not their current values, are passed, so the request reads the fields
            // when it runs.
            loginRequest(store, emailState, passwordState, errorState, busyState)
        }
    }
}

// Letture e scritture degli stati che il modulo d'accesso riceve.
private fun emailText(s: MutableState<String>) = s.value
private fun passwordText(s: MutableState<String>) = s.value
private fun isBusy(s: MutableState<Boolean>) = s.value
private fun isForgotBusy(s: MutableState<Boolean>) = s.value
private fun errorMessage(s: MutableState<String?>) = s.value
private fun noticeMessage(s: MutableState<String?>) = s.value
private fun setBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setForgotBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setSignupRequested(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setErrorMessage(s: MutableState<String?>, v: String?) { s.value = v }
private fun setNoticeMessage(s: MutableState<String?>, v: String?) { s.value = v }

/*
 * Maps experience categories to icons and hosts the onboarding screen's state. OnboardingScreen
 * keeps the form in saveable state, stored as a String through a Saver, and keeps UI flags in
 * plain remembered state. It passes each value and a setter lambda into screenContent inside
 * LayoutBox, so every change is written back here. System back goes through back(), which clears
 * feedback and then either closes the screen or steps the form back. Two keyed effects move the
 * scroll position when the step changes or when the block count changes.
 */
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
fun OnboardingScreen(onClose: (email: String?, message: String?) -> Unit) {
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
    var loginVisible by remember { mutableStateOf(false) }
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
            loginVisible = loginVisible,
            setLoginVisible = { loginVisible = it },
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

/**
 * Il contenuto dell'onboarding sullo stato di [OnboardingScreen]: ogni valore con il suo setter
 * diventa uno stato del contenuto (busy è il flag dell'invio, blocked il contatore dei blocchi).
 */
@Composable
private fun screenContent(
    scroll: ScrollState,
    form: OnboardingForm,
    setForm: (OnboardingForm) -> Unit,
    onClose: (String?, String?) -> Unit,
    showErrors: Boolean,
    setShowErrors: (Boolean) -> Unit,
    message: String?,
    setMessage: (String?) -> Unit,
    loginVisible: Boolean,
    setLoginVisible: (Boolean) -> Unit,
    scope: CoroutineScope,
    api: ApiClient,
    auth: GoTrueAuthStore,
    isBusy: Boolean,
    setBusy: (Boolean) -> Unit,
    blocked: Int,
    setBlocked: (Int) -> Unit,
    maxWidth: Dp,
    @Suppress("UNUSED_PARAMETER") maxHeight: Dp,
) = OnboardingScreenContent(
    formState = Relay(form, setForm),
    onBack = onClose,
    busyState = Relay(isBusy, setBusy),
    blockedState = Relay(blocked, setBlocked),
    errorState = Relay(message, setMessage),
    loginVisibleState = Relay(loginVisible, setLoginVisible),
    problemsVisibleState = Relay(showErrors, setShowErrors),
    client = api,
    authStore = auth,
    scrollState = scroll,
    maxWidth = maxWidth,
    scope = scope,
)

/** Stato che parte da un valore dello schermo e passa ogni scrittura al suo setter. */
internal class Relay<T>(initial: T, private val write: (T) -> Unit) : MutableState<T> {
    override var value: T = initial
        set(v) {
            field = v
            write(v)
        }
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}

/** La freccia dell'header: come il tasto indietro di [OnboardingScreen], sugli stati del contenuto. */
private fun back(
    onClose: (String?, String?) -> Unit,
    showErrors: MutableState<Boolean>,
    message: MutableState<String?>,
    formState: MutableState<OnboardingForm>,
) {
    showErrors.value = false
    message.value = null
    if (formState.value.step == OnboardingStep.Activity) onClose(null, null) else formState.value = formState.value.back()
}

/*
 * Lays out the onboarding screen in three vertical regions: a fixed header with a back or close
 * control and a stepper, a scrolling middle with the current step's form and any problems, error
 * or login button, and a pinned footer with the next or submit button. The caller owns all state
 * as MutableState holders. This composable reads them to decide what to show and passes them on to
 * back, submitEmail and advanceOnboarding, which act and write results back. Each step form reports
 * edits by replacing formState.value with a new OnboardingForm, which recomposes the screen.
 */
// Contenuto della schermata di onboarding: header, stepper, form dello step
// corrente e pulsanti di navigazione.
@Composable
internal fun OnboardingScreenContent(
    formState: MutableState<OnboardingForm>,
    onBack: (String?, String?) -> Unit,
    busyState: MutableState<Boolean>,
    blockedState: MutableState<Int>,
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
                    OnboardingStep.Experience -> {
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
                // also handed to advanceOnboarding.
                if (loginVisibleState.value) {
                    NccButton(
                        text = t("Accedi"),
                        modifier = Modifier.testTag("onboarding-go-login"),
                        style = NccButtonStyle.Outline,
                        onClick = remember(onBack, formState) { {
                            submitEmail(formState, onBack)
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
            // busyState, which advanceOnboarding also receives along with blockedState.
            NccButton(
                text = t(if (formState.value.step == OnboardingStep.Review) "Invia in verifica" else "Continua"),
                modifier = Modifier.testTag("onboarding-next"),
                style = NccButtonStyle.Navy,
                enabled = !busyState.value,
                onClick = remember(
                    formState,
                    scope,
                    client,
                    authStore,
                    onBack
                ) {
                    {
                        // All state holders, the scope, client and authStore are passed to
                        // advanceOnboarding, so it can launch the step's work in a coroutine and update
                        // error, login, problems, blocked and busy state from there.
                        advanceOnboarding(
                            scope,
                            errorState,
                            loginVisibleState,
                            formState,
                            problemsVisibleState,
                            blockedState,
                            busyState,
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

/*
 * Builds pieces of the login onboarding flow: a heading block and two handlers for the onboarding
 * form. submitEmail normalizes the entered email and reports it without a check result.
 * advanceOnboarding clears earlier errors, blocks steps that fail canAdvance, steps forward, and
 * on the review step launches submitOnboarding in the caller's scope. All state is passed in as
 * MutableState holders.
 */
@Composable
private fun Title(title: String, sub: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Txt(title, size = 28, weight = FontWeight.Bold)
        Txt(sub, size = 15, color = BkColor.muted)
    }
}

private fun submitEmail(
    formState: androidx.compose.runtime.MutableState<OnboardingForm>,
    onClose: (String, String?) -> Unit,
) {
    onClose(formState.value.email.trim().lowercase(), null)
}

// Validates the current step; moves to the next one, or submits the form on the review step.
private fun advanceOnboarding(
    scope: CoroutineScope,
    error: androidx.compose.runtime.MutableState<String?>,
    loginVisible: androidx.compose.runtime.MutableState<Boolean>,
    formState: androidx.compose.runtime.MutableState<OnboardingForm>,
    showValidation: androidx.compose.runtime.MutableState<Boolean>,
    validationPulse: androidx.compose.runtime.MutableState<Int>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    onClose: (String, String?) -> Unit,
    apiClient: ApiClient,
    authStore: GoTrueAuthStore,
) {
    error.value = null
    loginVisible.value = false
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
    // busy becomes true before the coroutine starts, so it is already set while the submission
    // runs.
    busy.value = true
    // The payload is built before launching, so the coroutine gets the form as it was at this tap.
    val payload = formState.value.payload()
    scope.launch {
        submitOnboarding(onClose, payload, apiClient, authStore, error, loginVisible, busy)
    }
}

/*
 * Renders a stateless form in which every field shows a value read from the given OnboardingForm.
 * On each edit, a field hands the caller a copy of the form with only its own property replaced.
 * Nothing is stored here, so the caller must keep the copy passed to onChange and recompose with
 * it, or typed text never appears. Labels pass through t before display.
 */
// Lays out the onboarding form: the title, the name row, and the business, VAT, city, phone,
// email and password fields, each reporting its change as a copy of the form.
@Composable
private fun Activity(
    form: OnboardingForm,
    onChange: (OnboardingForm) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        // Both strings go through t, the same path as every field label below.
        Title(t("La tua attività"), t("I dati con cui SelviTro ti verifica e ti paga."))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each weight(1f) gives first and last name equal halves of the row width left after
            // the 10dp gap. The testTag values give tests a handle on each field that does not
            // depend on the translated label.
            FieldBox(
                t("Nome"),
                form.firstName,
                { onChange(form.copy(firstName = it)) },
                Modifier.weight(1f),
                capitalization = KeyboardCapitalization.Words,
                testTag = "onb-first",
            )
            FieldBox(
                t("Cognome"),
                form.lastName,
                { onChange(form.copy(lastName = it)) },
                Modifier.weight(1f),
                capitalization = KeyboardCapitalization.Words,
                testTag = "onb-last",
            )
        }
        FieldBox(
            t("Nome attività"),
            form.businessName,
            { onChange(form.copy(businessName = it)) },
            capitalization = KeyboardCapitalization.Words,
            testTag = "onb-business",
        )
        // Characters capitalization asks the keyboard to start every letter in upper case, unlike
        // the Words setting used on the name and city fields.
        FieldBox(
            t("Partita IVA"),
            form.vatNumber,
            { onChange(form.copy(vatNumber = it)) },
            capitalization = KeyboardCapitalization.Characters,
            testTag = "onb-vat",
        )
        FieldBox(
            t("Città"),
            form.city,
            { onChange(form.copy(city = it)) },
            capitalization = KeyboardCapitalization.Words,
            testTag = "onb-city",
        )
        // KeyboardType.Phone and, below, KeyboardType.Email only choose the on-screen keyboard
        // layout for these two fields.
        FieldBox(
            t("Telefono"),
            form.phone,
            { onChange(form.copy(phone = it)) },
            keyboard = KeyboardType.Phone,
            testTag = "onb-phone",
        )
        FieldBox(
            t("Email"),
            form.email,
            { onChange(form.copy(email = it)) },
            keyboard = KeyboardType.Email,
            testTag = "onb-email",
        )
        // The eight-character minimum appears only in the label. This code passes every edit to
        // onChange whatever its length.
        FieldBox(
            t("Password (almeno 8 caratteri)"),
            form.password,
            { onChange(form.copy(password = it)) },
            secure = true,
            testTag = "onb-password",
        )
    }
}

/*
 * Renders an onboarding step where the user picks experience categories from a grid of toggle
 * cards. The form is never changed in place: each tap builds a new OnboardingForm with the
 * category added or removed and passes it to set. The caller owns the state and must recompose
 * with the new form for the selection to show. Cards follow the declaration order of
 * ExperienceCategory.entries, two per row.
 */
@Composable
private fun Categories(f: OnboardingForm, set: (OnboardingForm) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Title(t("Cosa offri?"), t("Scegli le tipologie: decidono dove compaiono le tue esperienze."))
        // two category cards per row, each row as tall as its tallest card
        ExperienceCategory.entries.chunked(2).forEach { row ->
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // With an odd number of categories the last row holds one card, and weight(1f)
                // lets that card fill the whole row width.
                row.forEach { category ->
                    val on = category in f.categories
                    // One shape is shared by clip, background and border so the fill, outline and
                    // ripple all follow the same corners.
                    val shape = RoundedCornerShape(NccRadius.card)
                    // fillMaxHeight stretches each card to the row height set by
                    // IntrinsicSize.Min, and heightIn keeps at least 112dp. clickable comes before
                    // padding so the padded area is part of the tap target.
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 112.dp)
                            .clip(shape)
                            .background(if (on) BkColor.azure2 else BkColor.card, shape)
                            .border(1.dp, if (on) Color.Transparent else BkColor.line, shape)
                            .clickable(role = Role.Checkbox) {
                                set(f.copy(categories = if (on) f.categories - category else f.categories + category))
                            }
                            .testTag("onb-cat-${category.raw}")
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // A null description marks the icon as decorative, and the title below
                        // labels the card. Selected cards switch the icon and title to white to
                        // contrast with the azure2 fill.
                        Icon(categoryIcon(category), null, Modifier.size(24.dp), if (on) Color.White else BkColor.azure)
                        Txt(category.title, 15, FontWeight.SemiBold, if (on) Color.White else BkColor.ink, maxLines = 2)
                    }
                }
            }
        }
    }
}

/*
 * Two stateless onboarding steps that read an OnboardingForm and report every edit by passing a
 * modified copy to onChange. Neither step keeps its own state, so the caller must store the form
 * it receives and recompose with it, or input is lost.
 */
// Onboarding step asking for the area where the experiences take place.
@Composable
private fun Zone(form: OnboardingForm, onChange: (OnboardingForm) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Title(t("Dove lavori?"), t("La zona in cui si svolgono le tue esperienze."))
        // Each keystroke sends a whole new form in which only area is replaced.
        FieldBox(
            t("Zona"),
            form.area,
            { onChange(form.copy(area = it)) },
            placeholder = t("Es. Penisola Sorrentina"),
            capitalization = KeyboardCapitalization.Words,
            testTag = "onb-zone",
        )
        NoteRow(Icons.Filled.FlashOff, t("Vendita immediata spenta: ogni richiesta ti arriva da confermare. Potrai attivarla dal Profilo."))
    }
}

// Onboarding step that optionally collects a first draft experience.
@Composable
private fun FirstExperience(form: OnboardingForm, onChange: (OnboardingForm) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Title(t("La prima esperienza"), t("Si salva in bozza. Va online solo dopo la revisione di SelviTro."))
        NccCard {
            ToggleRow(
                t("La aggiungo adesso"),
                form.addExperience,
                { onChange(form.copy(addExperience = it)) },
                testTag = "onb-add-experience",
            )
        }
        // Turning the toggle off only hides the draft fields; the draft already in the form is
        // kept, because the copy above changes only addExperience.
        if (form.addExperience) {
            PhotoNotice(0)
            NoteRow(Icons.Filled.Info, t("Le foto si caricano dal Profilo, quando l'account è attivo."))
            // Filtering the enum entries, not form.categories, passes the chosen categories in
            // declaration order. If no category is chosen, the list is empty.
            ExperienceFormFields(
                form.draft,
                ExperienceCategory.entries.filter { it in form.categories },
            ) { onChange(form.copy(draft = it)) }
        } else {
            NoteRow(Icons.Filled.Info, t("Potrai crearla dal Profilo quando l'account è attivo."))
        }
    }
}

/*
 * Builds the last onboarding step, where the user reviews what they entered and accepts the terms.
 * It only reads the form it is given and keeps no state of its own. The caller must hold the form
 * and pass back the updated copy, or the toggle will not move.
 */
// Summary of the onboarding form with the terms toggle; toggling copies the form and hands it to update.
@Composable
private fun Review(form: OnboardingForm, update: (OnboardingForm) -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Title(t("Controlla e invia"), t("SelviTro verifica i dati e ti scrive appena l'account è attivo."))
        NccGroup {
            InfoLine(t("Attività"), form.businessName)
            InfoLine(t("Partita IVA"), form.vatNumber)
            InfoLine(t("Email"), form.email)
            // Categories follow the order of ExperienceCategory.entries, not the set's order. An
            // empty set shows an empty line.
            InfoLine(t("Tipologie"), ExperienceCategory.entries.filter { it in form.categories }.joinToString(", ") { it.title })
            InfoLine(t("Zona"), form.area)
            // This value is fixed text and is not read from the form.
            InfoLine(t("Vendita immediata"), t("spenta, la attivi dal Profilo"))
            // The draft title is shown only when addExperience is true, even if a draft was filled
            // in.
            InfoLine(t("Prima esperienza"), if (form.addExperience) form.draft.title else t("La aggiungerò dopo"))
        }
        ToggleRow(
            t("Accetto Termini e Privacy di SelviTro."),
            form.termsAccepted,
            { update(form.copy(termsAccepted = it)) },
            weight = FontWeight.Normal,
            testTag = "onb-terms",
        )
    }
}

/*
 * Renders an editable form for an ExperienceDraft without keeping any state of its own: every
 * value is read from the draft passed in. Each input reports an edit by copying the draft with one
 * field changed and handing that copy to the callback. The caller must therefore store the new
 * draft and recompose with it, or typed text will not appear. Fields stack top to bottom in a
 * spaced column, and NetsEditor comes last.
 */
@Composable
fun ExperienceFormFields(
    d: ExperienceDraft,
    allowed: List<ExperienceCategory>,
    set: (ExperienceDraft) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Title
        FieldBox(
            label = t("Titolo"),
            value = d.title,
            onChange = { set(d.copy(title = it)) },
            testTag = "exp-title",
        )

        // Description
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            FieldLabel(t("Descrizione"))
            LongField(
                value = d.description,
                onChange = { set(d.copy(description = it)) },
                height = 120.dp,
                testTag = "exp-description",
            )
            // Only shows the current length against a fixed minimum of 80. For example, a
            // 45-character description yields the values 45 and 80. Nothing here blocks saving a
            // shorter text.
            Txt(
                tf("%d caratteri, minimo %d", d.description.length, ExperienceDraft.MIN_DESCRIPTION),
                size = 12, color = BkColor.muted,
            )
        }

        // Category: the allowed set, or every category when it is empty
        NccCard {
            // Each option pairs a category with its title as the visible label. Nothing filters
            // the draft's current category against the shown choices.
            PickerRow(
                label = t("Tipologia"),
                options = (if (allowed.isEmpty()) ExperienceCategory.entries else allowed)
                    .map { it to it.title },
                selected = d.category,
                onSelect = { set(d.copy(category = it)) },
            )
        }

        // Duration + meeting point side by side
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Duration keeps whatever text the field reports. The number keyboard is only an input
            // hint, so nothing here parses or range-checks the value.
            FieldBox(
                label = t("Durata (min)"),
                value = d.duration,
                onChange = { set(d.copy(duration = it)) },
                modifier = Modifier.weight(1f),
                keyboard = KeyboardType.Number,
                testTag = "exp-duration",
            )
            FieldBox(
                label = t("Punto d'incontro"),
                value = d.meetingPoint,
                onChange = { set(d.copy(meetingPoint = it)) },
                modifier = Modifier.weight(1f),
                testTag = "exp-meeting",
            )
        }

        // Languages
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FieldLabel(t("Lingue"))
            // The callback receives the whole new selection, which replaces languages in the copy.
            FlowChips(
                options = LANGUAGE_CHOICES,
                selected = d.languages,
                onToggle = { set(d.copy(languages = it)) },
            )
        }

        // Gets the same draft and setter, so its edits follow the same copy-and-callback path.
        NetsEditor(d, set)
    }
}

/*
 * Every helper replaces one field in a copy of the given draft and hands the copy to the callback,
 * leaving the original draft unchanged so the caller decides what to keep.
 */
// Small helpers that build updated copies of an experience draft for the
// experience form fields and pass each copy to a callback.

private fun updateTitle(function: (ExperienceDraft) -> Unit, draft: ExperienceDraft, s: String) {
    // Other fields come from the passed draft, so a stale draft would undo earlier edits.
    function(draft.copy(title = s))
}

private fun updateSubtitle(function: (ExperienceDraft) -> Unit, draft: ExperienceDraft, s: String) {
    function(draft.copy(shortDescription = s))
}

private fun updateCategory(function: (ExperienceDraft) -> Unit, draft: ExperienceDraft, category: ExperienceCategory) {
    function(draft.copy(category = category))
}

private fun updatePlace(function: (ExperienceDraft) -> Unit, draft: ExperienceDraft, s: String) {
    function(draft.copy(meetingPoint = s))
}

private fun updateNotes(function: (ExperienceDraft) -> Unit, draft: ExperienceDraft, s: String) {
    function(draft.copy(description = s))
}

/**
 * The given set replaces the old tags outright rather than merging with them.
 */
private fun updateTags(function: (ExperienceDraft) -> Unit, draft: ExperienceDraft, set: Set<String>) {
    function(draft.copy(languages = set))
}

/*
 * Renders one card that edits the per-person and per-group nets of an ExperienceDraft, built as a
 * toggle and an optional pair of fields for each. Every control passes set, the current draft and
 * the new input to a matching helper, so the caller must recompose with whatever draft set
 * receives for changes to show.
 */
// Edits the shared (per person) and private (per group) nets of an experience draft;
// the net and seat/group fields only show while their toggle is on.
@Composable
fun NetsEditor(d: ExperienceDraft, set: (ExperienceDraft) -> Unit) {
  NccCard { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    ToggleRow(t("Condivisa (a persona)"), d.sharedEnabled, onToggle = { sharedToggled(set, d, it) }, testTag = "exp-shared")
    // The fields are composed only while the toggle is on; hiding them does not change the draft
    // values here.
    if (d.sharedEnabled) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      // Equal weights give the two fields half the row each; Decimal only changes the keyboard
      // shown and does not validate the text.
      FieldBox(t("Netto a persona"), d.sharedNet, { sharedNetChanged(set, d, it) }, Modifier.weight(1f), "€", KeyboardType.Decimal, testTag = "exp-shared-net")
      FieldBox(t("Posti"), d.seats, { seatsChanged(set, d, it) }, Modifier.weight(1f), keyboard = KeyboardType.Number, testTag = "exp-seats")
    }
    NccSeparator()
    ToggleRow(t("Privata (per gruppo)"), d.privateEnabled, onToggle = { privateToggled(set, d, it) }, testTag = "exp-private")
    if (d.privateEnabled) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      FieldBox(t("Netto del gruppo"), d.privateNet, { privateNetChanged(set, d, it) }, Modifier.weight(1f), "€", KeyboardType.Decimal, testTag = "exp-private-net")
      // Number requests a digits-only keyboard for the group size.
      FieldBox(t("Fino a persone"), d.maxGroup, { maxGroupChanged(set, d, it) }, Modifier.weight(1f), keyboard = KeyboardType.Number, testTag = "exp-max-group")
    }
    // A fixed muted note at 13 size, shown whether or not either net is enabled.
    Txt(t("Inserisci solo il tuo netto: il prezzo al cliente lo calcola ExampleCo."), 13, color = BkColor.muted)
  } }
}

/*
 * Supplies small state helpers for the login and onboarding screens. The draft updaters copy an
 * ExperienceDraft with one field replaced and pass the copy to a callback, leaving the original
 * untouched. A debug helper turns the debug screen value into a complete OnboardingForm set to one
 * step. The assign functions write a value into a Compose MutableState, so anything reading that
 * state recomposes.
 */
// Field updates used by NetsEditor: each one hands a copy of the draft with a
// single field changed to the editor's callback.

private fun sharedToggled(
    update: (ExperienceDraft) -> Unit,
    d: ExperienceDraft, b: Boolean,
) = update(d.copy(sharedEnabled = b))

/**
 * Text fields such as the net per person are stored exactly as typed; nothing here parses or
 * bounds them, so checks must happen where the draft is used.
 */
private fun sharedNetChanged(
    update: (ExperienceDraft) -> Unit,
    d: ExperienceDraft, t: String,
) = update(d.copy(sharedNet = t))

private fun seatsChanged(
    update: (ExperienceDraft) -> Unit,
    d: ExperienceDraft, t: String,
) = update(d.copy(seats = t))

/**
 * Only the private flag changes here; seats and privateNet keep their previous values.
 */
private fun privateToggled(
    update: (ExperienceDraft) -> Unit,
    d: ExperienceDraft, b: Boolean,
) = update(d.copy(privateEnabled = b))

private fun privateNetChanged(
    update: (ExperienceDraft) -> Unit,
    d: ExperienceDraft, t: String,
) = update(d.copy(privateNet = t))

private fun maxGroupChanged(
    update: (ExperienceDraft) -> Unit,
    d: ExperienceDraft, t: String,
) = update(d.copy(maxGroup = t))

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
            duration = "180",
            meetingPoint = "Piazza Tasso, Sorrento",
            sharedEnabled = true,
            sharedNet = "60",
            seats = "12",
            privateNet = "300",
            maxGroup = "8",
        )
        OnboardingForm(
            step = step,
            firstName = "Mario",
            lastName = "Rossi",
            email = "nuovo@esempio.example",
            password = "prova12345",
            phone = "+39 000 0000000",
            businessName = "Sorrento Cooking",
            vatNumber = "IT01234567890",
            city = "Sorrento",
            categories = socialExperienceCategories,
            area = "Penisola Sorrentina",
            threshold = socialReservationRequestThreshold,
            draft = socialSample,
        )
    }

/**
 * Each assign function overwrites the state with no trimming or checks; the string is stored
 * exactly as given.
 */
private fun setEmailText(mutableState: MutableState<String>, value: String) {
    mutableState.value = value
}

private fun setPasswordText(mutableState: MutableState<String>, value: String) {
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
private fun assignOnboardingForm(
    mutableState: MutableState<OnboardingForm>,
    newValue: OnboardingForm
) {
    mutableState.value = newValue
}

internal fun assignOnboardingString(mutableState: MutableState<String>, value: String) {
    mutableState.value = value
}
