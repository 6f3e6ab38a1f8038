/*
 * Turns failures into user-facing text and Result values, and builds an HTTP client with long
 * timeouts. attempt wraps a suspend call so callers get a Result whose failure can be shown
 * through userMessage. ApiError subclasses supply their own message; auth errors and IOException
 * get fixed texts; anything else gets the generic server error.
 */
package it.selvitro.experience.data

import it.selvitro.core.auth.AuthException
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Mappa un errore (API, sessione o rete) in un messaggio leggibile. */
fun Throwable.userMessage(): String = when (this) {
    is ApiError -> message.orEmpty()
    is AuthException.InvalidCredentials -> t("Email o password non validi.")
    is AuthException.SessionExpired -> t("Sessione scaduta, effettua di nuovo l'accesso.")
    is AuthException.NotAuthenticated -> t("Non autenticato.")
    is AuthException.ServerUnavailable ->
        // Il 429 sul login e' il rate limit: l'utente va avvisato di aspettare.
        if (code == 429) t("Troppi tentativi di accesso: aspetta qualche minuto e riprova.")
        else t("Servizio di autenticazione non disponibile, riprova.")
    is IOException -> t("Nessuna connessione a internet.")
    else -> t("Errore del server, riprova.")
}

/** Lo stesso messaggio, per chi lo chiama come funzione. */
@JvmName("userMessageOf")
fun userMessage(error: Throwable): String = error.userMessage()

/** Esegue un blocco convertendo le eccezioni in [Result.failure]. */
suspend fun <T> attempt(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: CancellationException) {
    // Coroutine cancellation uses this exception type, so it is rethrown rather than wrapped.
    // Otherwise a cancelled call would come back as an ordinary failure instead of stopping the
    // caller.
    throw e
} catch (e: Exception) {
    Result.failure(e)
}

/** Client HTTP con timeout estesi. */
internal fun longClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .callTimeout(90, TimeUnit.SECONDS)
    .build()
