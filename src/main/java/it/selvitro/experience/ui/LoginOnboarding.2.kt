/*
 * Builds the sign-in form as one item of a lazy list: email and password fields, a forgot-password
 * link, a login button, a demo entry and a signup link. All screen state lives in MutableState
 * holders supplied by the caller, and the form reads and writes them through small accessor
 * helpers. Each submit helper runs synchronously on the click: it clears old messages, raises a
 * busy flag, then launches the request on the given coroutine scope. The busy flags feed the
 * buttons' enabled and busy arguments, so the forgot link stays disabled while its request is
 * pending and the demo button while a login is pending.
 */
package it.selvitro.experience.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.experience.data.DemoMode
import it.selvitro.experience.data.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
