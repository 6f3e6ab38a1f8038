/*
 * Turns failures into user-facing text and Result values, and builds an HTTP client with long
 * timeouts. attempt wraps a suspend call so callers get a Result whose failure can be shown
 * through userMessage. ApiError subclasses supply their own message; auth errors and IOException
 * get fixed texts; anything else gets the generic server error.
 *
 * ApiClient is the one door to the operator API. Every call takes one private path: to the
 * DemoBackend while the demo is on, otherwise over HTTP to the base URL with the signed-in user's
 * bearer token. Paths, methods, query keys and bodies are those of DemoBackend.handle; the routes
 * the demo refuses or lacks (gare actions, external services, accounting, counterparts, recap
 * answers, onboarding) follow the same style.
 */
package it.selvitro.experience.data

import it.selvitro.core.auth.AuthException
import it.selvitro.core.model.bkJson
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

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

/**
 * Il client dell'API dell'operatore. [baseUrl] finisce con `/`; [token] dà il token d'accesso
 * dell'utente collegato (null senza sessione).
 */
class ApiClient(private val baseUrl: String, private val token: suspend () -> String?) {
    private val http by lazy { longClient() }

    // ── Letture ───────────────────────────────────────────────────────────

    suspend fun account(): Account = request("account").decode()
    suspend fun settings(): DirectSettings = request("settings").decode()
    suspend fun directBooking(): DirectBookingState = request("settings/direct-booking").decode()
    suspend fun requests(): List<ExperienceRequest> = request("requests").decode("requests")
    suspend fun bookingSheet(id: String): BookingSheet = request("requests/$id").decode("booking")
    suspend fun calendar(from: String, to: String): List<CalendarDay> =
        request("calendar", query = mapOf("from" to from, "to" to to)).decode("days")

    /** Le offerte; [month] (`yyyy-MM`) restringe a quelle del mese, se il server lo fa. */
    suspend fun offers(month: String? = null): List<Offer> =
        request("offers", query = month?.let { mapOf("month" to it) }.orEmpty()).decode("offers")
    suspend fun departures(): List<SharedDeparture> = request("departures").decode("departures")
    suspend fun closures(): List<Closure> = request("closures").decode("closures")
    suspend fun resources(): List<Resource> = request("resources").decode("resources")
    suspend fun threads(): List<ChatThread> = request("chat").decode("threads")
    suspend fun thread(id: String): ChatDetail = request("chat/$id").decode()
    suspend fun gare(): GareBoard = request("gare").decode()
    suspend fun extServices(month: String): List<ExtService> =
        request("ext-services", query = mapOf("month" to month)).decode("services")
    suspend fun extService(id: String): ExtService = request("ext-services/$id").decode("service")

    /** La contabilità del mese; un oggetto vuoto (la demo) vuol dire niente da mostrare. */
    suspend fun accounting(month: String): AccountingMonth? =
        request("accounting", query = mapOf("month" to month))
            .let { if (it.decode<JsonObject>().isEmpty()) null else it.decode() }
    suspend fun counterparts(): List<Counterpart> = request("counterparts").decode("counterparts")

    // ── Impostazioni e account ────────────────────────────────────────────

    /** Salva soglia e vendita diretta; restituisce quelle confermate dal server. */
    suspend fun saveSettings(settings: DirectSettings): DirectSettings =
        request("settings", "PATCH", body = bkJson.encodeToJsonElement(settings)).decode()
    suspend fun updateSettings(settings: DirectSettings): DirectSettings = saveSettings(settings)
    suspend fun setDirectBooking(on: Boolean): DirectBookingState = request(
        "settings/direct-booking", "PATCH",
        body = bkJson.encodeToJsonElement(DirectBookingPatch(mapOf(DirectBookingState.VERTICAL to on))),
    ).decode()
    suspend fun deleteAccount(password: String) {
        request("account/delete", "POST", body = json("password" to password))
    }
    suspend fun onboard(payload: OnboardingPayload) { request("onboarding", "POST", body = payload.toJson()) }
    suspend fun registerPushToken(token: String) {
        request("push-token", "POST", body = json("token" to token))
    }
    suspend fun removePushToken(token: String) { request("push-token", "DELETE", mapOf("token" to token)) }

    // ── Schede, offerte, calendario ───────────────────────────────────────

    suspend fun createExperience(body: ExperienceBody) {
        request("experiences", "POST", body = body.toJson())
    }
    suspend fun updateExperience(id: String, body: ExperienceBody) {
        request("experiences/$id", "PATCH", body = body.toJson())
    }
    suspend fun updateExperienceLive(id: String, changes: JsonObject): LiveSaveResult =
        request("experiences/$id", "PATCH", body = changes).decode()
    suspend fun uploadPhoto(base64: String): String =
        request("media", "POST", body = json("imageBase64" to base64)).decode("url")
    suspend fun savePrices(offerId: String, body: OfferPricesBody): OfferPricesOutcome =
        request("offers/$offerId", "PATCH", body = bkJson.encodeToJsonElement(body)).decode()
    suspend fun saveSchedule(offerId: String, body: ScheduleBody) {
        request("offers/$offerId/schedule", "PUT", body = body.toJson())
    }
    suspend fun close(offerId: String, from: String, to: String, note: String?): ClosureResult =
        request("closures", "POST", body = json("offerId" to offerId, "from" to from, "to" to to, "reason" to note)).decode()
    suspend fun reopen(closureId: String) { request("closures", "DELETE", mapOf("id" to closureId)) }
    suspend fun createResource(name: String) { request("resources", "POST", body = json("name" to name)) }
    suspend fun setResource(id: String, active: Boolean) {
        request("resources", "PATCH", body = json("id" to id, "active" to active))
    }
    suspend fun decideDeparture(id: String, decision: String): DepartureDecisionResult =
        request("departures/$id", "POST", body = json("decision" to decision)).decode()

    // ── Richieste e chat ──────────────────────────────────────────────────

    suspend fun confirmRequest(id: String, response: String?) {
        request("requests/$id/confirm", "POST", body = json("hostResponse" to response))
    }
    suspend fun declineRequest(id: String, response: String?) {
        request("requests/$id/decline", "POST", body = json("hostResponse" to response))
    }

    /** Apre (o ritrova) la conversazione della richiesta e ne restituisce l'id. */
    suspend fun openRequestChat(id: String): String = request("requests/$id/chat", "POST").decode("threadId")

    /** L'id della conversazione della scheda, o null se il server non la apre. */
    suspend fun conversationId(sheet: BookingSheet): String? = attempt { openRequestChat(sheet.id) }.getOrNull()

    /** Reinvia il voucher al cliente. */
    suspend fun bookingVoucher(requestId: String): VoucherSent = request("requests/$requestId/voucher", "POST").decode()
    suspend fun resendVoucher(requestId: String): VoucherSent = bookingVoucher(requestId)

    /** Manda un messaggio; senza [threadId] lo decide il server. Restituisce l'id della conversazione. */
    suspend fun send(threadId: String?, text: String): String =
        request("chat", "POST", body = json("threadId" to threadId, "body" to text)).decode("threadId")

    /** Risponde al riepilogo: [answer] `ack` oppure `problem` con il servizio e la nota. */
    suspend fun answerRecap(recapId: String, answer: String, serviceId: String? = null, note: String? = null): ServiceRecap =
        request("recaps/$recapId", "POST", body = json("answer" to answer, "serviceId" to serviceId, "note" to note))
            .decode("recap")
    suspend fun reportRecapProblem(recap: ServiceRecap, serviceId: String, note: String): ServiceRecap =
        answerRecap(recap.id, "problem", serviceId, note)

    // ── Gare ──────────────────────────────────────────────────────────────

    /**
     * Propone [inventoryId] sulla gara; [net] null = il netto di listino. I rifiuti del server
     * (409/422) diventano esiti; [confirmLow] conferma un netto sotto il minimo.
     */
    suspend fun offerGara(jobId: String, inventoryId: String, net: Double?, confirmLow: Boolean): GaraOfferOutcome {
        val (status, text) = exchange(
            "gare/$jobId/offer", "POST", emptyMap(),
            json("inventoryId" to inventoryId, "net" to net, "confirmLow" to confirmLow),
        )
        if (status != 409 && status != 422) return GaraOfferOutcome.Sent(checked(status, text).decode("offerId"))
        val r = refusal(text)
        return when (r?.error) {
            "low_price" -> GaraOfferOutcome.LowPrice(r.minNet)
            "above_cap" -> GaraOfferOutcome.AboveCap(r.message ?: GareLogic.refusalText(r.error), r.maxNet)
            else -> GaraOfferOutcome.Refused(GareLogic.refusalText(r?.error))
        }
    }

    /** La proposta del foglio gara: il netto scritto e' gia' confermato; ogni rifiuto e' un errore. */
    suspend fun garaPropose(jobId: String, inventoryId: String, net: Double?, fromList: Boolean): Result<String?> = attempt {
        when (val o = offerGara(jobId, inventoryId, net, confirmLow = !fromList)) {
            is GaraOfferOutcome.Sent -> o.offerId
            is GaraOfferOutcome.AboveCap -> throw ApiError.Http(422, "above_cap", o.message)
            is GaraOfferOutcome.Refused -> throw ApiError.Http(409, null, o.message)
            is GaraOfferOutcome.LowPrice -> throw ApiError.Http(409, "low_price", null)
        }
    }
    suspend fun declineGara(jobId: String) { request("gare/$jobId/decline", "POST") }
    suspend fun garaDecline(jobId: String): Result<Unit> = attempt { declineGara(jobId) }

    // ── Servizi esterni, contabilità, controparti ─────────────────────────

    /** Salva il servizio ([id] null = nuovo); oltre i posti liberi il server risponde 409 `over_capacity`. */
    suspend fun saveExt(id: String?, body: ExtServiceBody): ExtSaveOutcome {
        val path = id?.let { "ext-services/$it" } ?: "ext-services"
        val (status, text) = exchange(path, if (id == null) "POST" else "PATCH", emptyMap(), body.toJson())
        val r = if (status == 409) refusal(text) else null
        if (r?.error == "over_capacity") return ExtSaveOutcome.OverCapacity(r.seatsFree)
        return ExtSaveOutcome.Saved(checked(status, text).decode("service"))
    }
    suspend fun collectExt(id: String) { request("ext-services/$id/collect", "POST") }
    suspend fun deleteExt(id: String) { request("ext-services/$id", "DELETE") }

    /** Segna saldato il servizio verso [party]: `supplier` o `externalOperator`. */
    suspend fun settle(serviceId: String, party: String) {
        request("accounting/$serviceId/settle", "POST", body = json("party" to party))
    }
    suspend fun createCounterpart(kind: String, name: String, phone: String?, email: String?, notes: String?) {
        val fields = json("kind" to kind, "name" to name, "phone" to phone, "email" to email, "notes" to notes)
        request("counterparts", "POST", body = fields)
    }
    suspend fun archiveCounterpart(id: String) { request("counterparts/$id/archive", "POST") }

    // ── La via unica ──────────────────────────────────────────────────────

    /** Manda la chiamata alla demo, se attiva, o al server; restituisce stato e corpo. */
    private suspend fun exchange(path: String, method: String, query: Map<String, String>, body: JsonElement?): Pair<Int, String> {
        DemoMode.backend?.let { return RawResultCall(it, path, method, query, body)() }
        val url = baseUrl.toHttpUrl().newBuilder().addPathSegments(path)
            .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        // GET e DELETE vanno senza corpo; gli altri metodi ne vogliono uno, anche vuoto.
        val payload = (body ?: if (method == "GET" || method == "DELETE") null else JsonObject(emptyMap()))
            ?.toString()?.toRequestBody(JSON)
        val builder = Request.Builder().url(url).method(method, payload)
        token()?.let { builder.header("Authorization", "Bearer $it") }
        return withContext(Dispatchers.IO) {
            try {
                http.newCall(builder.build()).execute().use { it.code to it.body?.string().orEmpty() }
            } catch (e: IOException) {
                throw ApiError.Offline()
            }
        }
    }

    private suspend fun request(
        path: String, method: String = "GET", query: Map<String, String> = emptyMap(), body: JsonElement? = null,
    ): String = exchange(path, method, query, body).let { (status, text) -> checked(status, text) }

    /** Uno stato da 400 in su diventa l'errore dell'API, col codice e il messaggio del corpo. */
    private fun checked(status: Int, text: String): String {
        if (status == 401) throw ApiError.Unauthorized()
        if (status >= 400) refusal(text).let { throw ApiError.Http(status, it?.error, it?.message) }
        return text
    }

    private fun refusal(text: String): Refusal? = runCatching { bkJson.decodeFromString<Refusal>(text) }.getOrNull()

    /** Decodifica il corpo, o la sua chiave [key]; un corpo illeggibile e' [ApiError.Decoding]. */
    private inline fun <reified T> String.decode(key: String? = null): T = try {
        val json = bkJson.parseToJsonElement(this)
        bkJson.decodeFromJsonElement(if (key == null) json else json.jsonObject[key] ?: JsonNull)
    } catch (e: IllegalArgumentException) {
        throw ApiError.Decoding(e.message.orEmpty())
    }

    private fun json(vararg fields: Pair<String, Any?>): JsonElement = mapOf(*fields).toJson()

    /** Il corpo di un rifiuto: `{"error","message"}` e i dati di alcuni rifiuti. */
    @Serializable
    private class Refusal(
        val error: String? = null,
        val message: String? = null,
        val seatsFree: Int? = null,
        val minNet: Double? = null,
        val maxNet: Double? = null,
    )

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
