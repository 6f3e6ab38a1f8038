/*
 * The failures of the sign-in service, which userMessage turns into the user's text.
 */
package it.selvitro.core.auth

/** Errori dell'autenticazione. */
sealed class AuthException(message: String) : Exception(message) {
    /** Email o password errate. */
    class InvalidCredentials : AuthException("invalid_credentials")

    /** La sessione non si rinnova più. */
    class SessionExpired : AuthException("session_expired")

    /** Nessun utente collegato. */
    class NotAuthenticated : AuthException("not_authenticated")

    /** Il servizio ha risposto con [code] (429 = troppi tentativi) o non ha risposto. */
    class ServerUnavailable(val code: Int) : AuthException("server_unavailable $code")
}
