/*
 * Signs the operator in against a GoTrue-style REST service: password grant on token, refresh
 * grant when the access token has expired, recover, resend of the confirmation mail and logout.
 * The session (access and refresh token, expiry) lives in SharedPreferences, so a new store on the
 * same device finds it again; state follows it. Failures become AuthException: 400 or
 * invalid_grant is InvalidCredentials, any other status ServerUnavailable with that code, and a
 * refresh that is refused SessionExpired. Network failures reach the caller as IOException.
 */
package it.selvitro.core.auth

import android.content.Context
import it.selvitro.core.model.bkJson
import it.selvitro.experience.ExperienceAppGraph
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Accesso con email e password; [baseUrl] e' l'indirizzo del servizio, con `/` finale. */
class GoTrueAuthStore(context: Context, private val baseUrl: String = ExperienceAppGraph.authBaseUrl(context)) {
    private val prefs = context.getSharedPreferences("exp.auth", Context.MODE_PRIVATE)
    private val http = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()

    private val _state = MutableStateFlow(if (prefs.contains(ACCESS)) AuthState.LoggedIn else AuthState.LoggedOut)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /** Entra con email e password e salva la sessione. */
    suspend fun login(email: String, password: String) {
        save(post("token?grant_type=password", "email" to email, "password" to password))
        prefs.edit().putBoolean(LOGGED_IN_ONCE, true).apply()
    }

    /** Lo stesso accesso, con l'esito in un [Result]. */
    suspend fun signIn(email: String, password: String): Result<Unit> = runCatching { login(email, password) }

    /** Chiede il link per scegliere una nuova password. */
    suspend fun recoverPassword(email: String) {
        post("recover", "email" to email)
    }

    /** Rimanda l'email di conferma dell'account. */
    suspend fun requestEmailConfirmation(email: String): Result<Unit> =
        runCatching { post("resend", "type" to "signup", "email" to email) }

    /** Vero se su questo telefono un accesso e' gia' riuscito, anche prima di un logout. */
    fun hasLoggedInOnThisDevice(): Boolean = prefs.getBoolean(LOGGED_IN_ONCE, false)

    /** Esce: la sessione si cancella qui anche se il servizio non risponde. */
    suspend fun logout() {
        val token = prefs.getString(ACCESS, null)
        clear()
        if (token != null) runCatching { post("logout", bearer = token) }
    }

    /**
     * Il token d'accesso per l'API, rinnovato se scaduto; null senza sessione. Un rinnovo
     * rifiutato chiude la sessione con [AuthException.SessionExpired].
     */
    suspend fun accessToken(): String? {
        val token = prefs.getString(ACCESS, null) ?: return null
        if (System.currentTimeMillis() / 1000 < prefs.getLong(EXPIRES, 0) - 30) return token
        val refresh = prefs.getString(REFRESH, null).orEmpty()
        try {
            save(post("token?grant_type=refresh_token", "refresh_token" to refresh))
        } catch (e: AuthException.InvalidCredentials) {
            clear()
            throw AuthException.SessionExpired()
        }
        return prefs.getString(ACCESS, null)
    }

    private fun save(s: Session) {
        prefs.edit().putString(ACCESS, s.accessToken).putString(REFRESH, s.refreshToken)
            .putLong(EXPIRES, System.currentTimeMillis() / 1000 + s.expiresIn).apply()
        _state.value = AuthState.LoggedIn
    }

    private fun clear() {
        prefs.edit().remove(ACCESS).remove(REFRESH).remove(EXPIRES).apply()
        _state.value = AuthState.LoggedOut
    }

    /** POST JSON al servizio; un corpo con `access_token` diventa la sessione. */
    private suspend fun post(path: String, vararg fields: Pair<String, String>, bearer: String? = null): Session =
        withContext(Dispatchers.IO) {
            val body = JsonObject(fields.associate { it.first to JsonPrimitive(it.second) }).toString()
            val request = Request.Builder().url(baseUrl + path).post(body.toRequestBody(JSON))
            bearer?.let { request.header("Authorization", "Bearer $it") }
            http.newCall(request.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                when {
                    response.code == 400 || "invalid_grant" in text -> throw AuthException.InvalidCredentials()
                    response.code >= 300 -> throw AuthException.ServerUnavailable(response.code)
                }
                runCatching { bkJson.decodeFromString<Session>(text) }.getOrDefault(Session())
            }
        }

    /** La sessione come la restituisce il servizio. */
    @Serializable
    private class Session(
        @SerialName("access_token") val accessToken: String = "",
        @SerialName("refresh_token") val refreshToken: String = "",
        @SerialName("expires_in") val expiresIn: Long = 0,
    )

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        const val ACCESS = "access_token"
        const val REFRESH = "refresh_token"
        const val EXPIRES = "expires_at"
        const val LOGGED_IN_ONCE = "logged_in_once"
    }
}
