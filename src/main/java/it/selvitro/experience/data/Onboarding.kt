/*
 * Offers the onboarding language choices with a default taken from the JVM locale, and runs
 * sign-up as onboarding followed by a login attempt. signUp always calls onboard before login and
 * maps each combination of results to a SignUpOutcome; an "email_taken" HTTP error still gets one
 * login try.
 */
package it.selvitro.experience.data

import java.util.Locale

/**
 * Coppie `codice ISO 639-1` → `etichetta` selezionabili nell'onboarding.
 */
val LANGUAGE_CHOICES: List<Pair<String, String>> = listOf(
    "it" to "Italiano",
    "en" to "English",
    "de" to "Deutsch",
    "fr" to "Français",
    "es" to "Español",
)

/**
 * Suggerimento di default per l'onboarding, dalla locale di sistema JVM. Restituisce [language]
 * se compare in [LANGUAGE_CHOICES], altrimenti l'italiano.
 */
fun deviceLocale(language: String = Locale.getDefault().language): String {
    for ((code, _) in LANGUAGE_CHOICES) {
        if (code == language) return language
    }
    // No code matched: a locale language such as "pt" falls through to Italian.
    return "it"
}

/**
 * Compie l'onboarding e prova subito a entrare con la stessa credenziale.
 */
internal suspend fun signUp(
    onboard: suspend () -> Unit,
    login: suspend () -> Unit,
): SignUpOutcome {
    val onboarded = attempt { onboard() }
    onboarded.exceptionOrNull()?.let { error ->
        // Con l'e-mail già registrata si tenta comunque la login con le stesse credenziali.
        if (error is ApiError.Http && error.code == "email_taken") {
            // If this login fails too, EmailTaken carries the message from the onboarding error,
            // not the login error.
            return if (attempt { login() }.isSuccess) SignUpOutcome.LoggedIn else SignUpOutcome.EmailTaken(userMessage(error))
        }
        // Any other onboarding failure returns at once, without trying login.
        return SignUpOutcome.Failed(userMessage(error))
    }

    // Onboarding succeeded, so a failed login here gives LoginLater rather than Failed.
    return when {
        attempt { login() }.isSuccess -> SignUpOutcome.LoggedIn
        else -> SignUpOutcome.LoginLater
    }
}
