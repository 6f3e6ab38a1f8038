/*
 * Renders the sign-in form and, when needed, swaps it in place for the onboarding flow. All state
 * is Compose state held inside LoginScreen: the field values, a loading flag that disables both
 * buttons during a request, and an error string that drives the banner. Sign-in and
 * email-confirmation calls run in a coroutine tied to the composition and write their outcome back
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
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Lo schermo di debug può aprirlo con uno scenario che inizia per "onboarding".
    var needsOnboarding by rememberSaveable { mutableStateOf(DebugScreen.value?.startsWith("onboarding") == true) }
    var prefilledEmail by remember { mutableStateOf<String?>(null) }
    var firstLoginOnDevice by remember { mutableStateOf(false) }

    // While this flag is true, the onboarding screen replaces the whole form and the early return
    // skips composing it. The callback clears the flag, copies a non-null returned email into the
    // field and stores the failure message in prefilledEmail, so the next recomposition shows the
    // form again.
    if (needsOnboarding) {
        OnboardingScreen { onboardedEmail, failureMessage ->
            needsOnboarding = false
            if (onboardedEmail != null) {
                email = onboardedEmail
            }
            prefilledEmail = failureMessage
        }
        return
    }

    Box(Modifier.fillMaxSize().imePadding(), contentAlignment = Alignment.TopStart) {
        NccPage(width = NccPageWidth.Form, header = { Text("Accedi") }) {
            item {
                // error only decides whether the banner appears; its text is fixed around
                // EMAIL_NOT_CONFIGURED_ERROR whatever the string holds. The Cancella action clears
                // both error and prefilledEmail.
                if (error != null) {
                    // Banner d'errore: resta finché l'utente non lo cancella.
                    InfoBanner(
                        severity = BannerSeverity.Error,
                        message =
                            "Il tuo account è $EMAIL_NOT_CONFIGURED_ERROR. Attiva l'account seguendo il link ricevuto per posta.",
                        actionLabel = "Cancella",
                        onAction = { prefilledEmail = null; error = null },
                        trailingIcon = onboardingIcon(R.drawable.ic_nav_my_club),
                        trailingIconDescription = "Attivazione account",
                    )
                    Spacer(Modifier.height(16.dp))
                }
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    SyncedOutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = { Text("Email") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    SyncedOutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Password") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    if (firstLoginOnDevice) {
                        // Messaggio extra per chi riprova l'accesso subito dopo la registrazione.
                        InfoBanner(
                            severity = BannerSeverity.Warning,
                            message = "Se ti sei appena registrato controlla la posta elettronica per confermare il tuo account.",
                        )
                    }
                    // loading is set before launching, so both buttons render disabled on the next
                    // recomposition. error is cleared so an old banner disappears while the
                    // request is pending.
                    NccButton(
                        text = if (loading) "Accesso…" else "Accedi",
                        style = NccButtonStyle.Navy,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading,
                        onClick = {
                            loading = true; error = null
                            scope.launch {
                                val result = auth.signIn(email, password)
                                // loading is reset before branching, so either outcome re-enables
                                // the buttons.
                                loading = false
                                result.onSuccess {
                                    Toast.makeText(
                                        context, context.getString(R.string.toast_signin_ok), Toast.LENGTH_SHORT,
                                    ).show()
                                }.onFailure {
                                    // The plain message is computed first. If the auth store
                                    // reports an earlier sign-in on this device, it is replaced by
                                    // the firstLoginOnDevice variant. The
                                    // EMAIL_NOT_CONFIGURED_ERROR check below compares against
                                    // whichever message was assigned last.
                                    error = signInErrorMessage(it, context)
                                    // Dopo un accesso riuscito su questo device il messaggio d'errore cambia.
                    if (GoTrueAuthStore(context).hasLoggedInOnThisDevice()) {
                        error = signInErrorMessage(it, context, firstLoginOnDevice = true)
                    }
                    // Account non attivato: si tiene l'email appena tentata.
                    if (error == EMAIL_NOT_CONFIGURED_ERROR) {
                        // The trimmed address is kept here, while the text field keeps the value
                        // exactly as typed.
                        prefilledEmail = email.trim()
                    }
                                }
                            }
                        },
                    )
                    NccButton(
                        text = "Crea account",
                        style = NccButtonStyle.Outline,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading,
                        onClick = {
                            // Senza email apre l'onboarding, altrimenti chiede la conferma dell'email.
                            prefilledEmail = null
                            if (email.isBlank()) {
                                // return@NccButton leaves only the onClick lambda. Recomposition
                                // then shows the onboarding screen instead of the form.
                                needsOnboarding = true
                                return@NccButton
                            }
                            loading = true; error = null
                            scope.launch {
                                // A failure is mapped through signInErrorMessage, and a success
                                // yields signupErrorMessage(ConfigurationError). error is
                                // therefore non-null after either outcome, and the banner shows
                                // once the request ends.
                                val init = auth.requestEmailConfirmation(email)
                                error = init.exceptionOrNull()?.let { signInErrorMessage(it, context) }
            ?: signupErrorMessage(ConfigurationError)
                                loading = false
                            }
                        },
                    )
                    Text("Dopo il primo accesso puoi aprire l'app normalmente dalla launcher.")
                }
            }
        }
    }
}
