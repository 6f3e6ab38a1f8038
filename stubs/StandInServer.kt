/*
 * Stand-in for the two services the app talks to and that cannot be had here: the operator API
 * and the GoTrue-style sign-in service (under auth/v1/). It is not the real server: plain HTTP on
 * 127.0.0.1 (the JDK's HttpServer), with its state in memory. The server keeps the sign-in side:
 * token/refresh/recover/resend/logout, onboarding (whose users can then sign in), account deletion
 * and push tokens. Each user has an Operator of their own data: the seed user's is built from
 * stubs/seed.json, an onboarded user's from what onboarding sent (the account and the first
 * experience with its offer, nothing else). In an Operator, the routes that the in-app DemoBackend
 * serves go to a DemoBackend built from that seed; the rest is done on its own state: recap
 * answers, gare offers and declines, external services with their capacity and ledger, accounting
 * with settle, counterparts, and photo uploads, each kept under the name of its content so that the
 * same photo gets the same address. Every API route but onboarding wants a bearer token that
 * sign-in gave out.
 * Tests start it with StandInServer().start() (port 0 = a free port); main starts it for a run.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import it.selvitro.experience.data.DemoBackend
import it.selvitro.experience.data.DemoSeed
import it.selvitro.experience.data.GareLogic
import it.selvitro.experience.data.RecapLogic
import it.selvitro.experience.data.num
import it.selvitro.experience.data.toAny
import it.selvitro.experience.data.toJson
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlin.math.max
import kotlinx.serialization.json.Json

private typealias Obj = MutableMap<String, Any?>

@Suppress("UNCHECKED_CAST")
class StandInServer(port: Int = 0, seedFile: File = File("stubs/seed.json")) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val seedText = seedFile.readText()
    private val media = Files.createTempDirectory("stand-in-media").toFile()

    // Stato proprio: utenti, sessioni, invii di email, token push, i dati di ogni operatore.
    private val users = ((Json.parseToJsonElement(seedText).toAny() as Obj)["users"] as List<Obj>)
        .associate { it["email"] as String to it["password"] as String }.toMutableMap()
    private val sessions = mutableMapOf<String, String>()   // token d'accesso → email
    private val refreshes = mutableMapOf<String, String>()  // token di rinnovo → email
    private val mailSentAt = mutableMapOf<String, Long>()
    private val pushTokens = mutableMapOf<String, MutableSet<String>>()
    private val operators = users.keys.associateWith { Operator(seedText, media) }.toMutableMap()

    val url: String get() = "http://127.0.0.1:${http.address.port}/"
    val authUrl: String get() = url + "auth/v1/"

    fun start(): StandInServer = apply {
        http.createContext("/") { serve(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun serve(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val text = ex.requestBody.readBytes().decodeToString()
        val body = text.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, out) = runCatching {
            route(ex.requestURI.path.trim('/'), ex.requestMethod, query, body?.toAny() as? Obj ?: mutableMapOf(), body, bearer)
        }.getOrElse { fail(500, "server_error", it.toString()) }
        val bytes = out.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
        if (status != 204) ex.responseBody.write(bytes)
        ex.close()
    }

    private fun route(
        path: String, method: String, query: Map<String, String>, p: Obj,
        body: kotlinx.serialization.json.JsonElement?, bearer: String?,
    ): Pair<Int, String> {
        if (path.startsWith("auth/v1/")) return auth(path.removePrefix("auth/v1/"), query, p, bearer)
        if (path == "onboarding") return onboard(p)
        val user = sessions[bearer] ?: return fail(401, "unauthorized", "Sessione non valida.")
        return when (path) {
            "account/delete" -> deleteAccount(user, p)
            "push-token" -> {
                val tokens = pushTokens.getOrPut(user) { mutableSetOf() }
                when (method) {
                    "POST" -> tokens += p["token"] as String
                    "DELETE" -> tokens.remove(query["token"].orEmpty())
                }
                json(mapOf("ok" to true, "tokens" to tokens.toList()))
            }
            else -> operators.getValue(user).route(path, method, query, p, body)
        }
    }

    // ── Accesso ───────────────────────────────────────────────────────────

    private fun auth(path: String, query: Map<String, String>, p: Obj, bearer: String?): Pair<Int, String> = when (path) {
        "token" -> {
            // Any grant_type other than refresh_token, an absent one included, is handled as a
            // password grant here; GoTrue refuses grant types it does not support.
            val email = if (query["grant_type"] == "refresh_token") refreshes.remove(p["refresh_token"])
            else (p["email"] as? String)?.takeIf { users[it] != null && users[it] == p["password"] }
            if (email == null) json(mapOf("error" to "invalid_grant", "error_description" to "Invalid login credentials"), 400)
            else {
                // Both tokens are random UUIDs kept in memory with no expiry, though expires_in
                // says 3600; GoTrue issues a signed JWT access token that stops being valid after
                // that time.
                val access = UUID.randomUUID().toString()
                val refresh = UUID.randomUUID().toString()
                sessions[access] = email
                refreshes[refresh] = email
                // user carries only the email here, whereas GoTrue returns the full user record
                // with its id.
                json(mapOf(
                    "access_token" to access, "token_type" to "bearer", "expires_in" to 3600,
                    "refresh_token" to refresh, "user" to mapOf("email" to email),
                ))
            }
        }
        // Un'email ogni 60 secondi per indirizzo, come il servizio vero.
        "recover", "resend" -> {
            val email = p["email"] as? String ?: ""
            val now = System.currentTimeMillis()
            if (now - (mailSentAt[email] ?: 0L) < 60_000) {
                json(mapOf("error" to "over_email_send_rate_limit", "message" to "Riprova tra 60 secondi."), 429)
            } else {
                mailSentAt[email] = now
                json(emptyMap<String, Any>())
            }
        }
        "logout" -> {
            // Only this access token is dropped and the user's refresh tokens still work, whereas
            // GoTrue's logout revokes them.
            sessions.remove(bearer)
            204 to ""
        }
        else -> fail(404, "not_found", "Non trovato.")
    }

    private fun onboard(p: Obj): Pair<Int, String> {
        val account = p["account"] as? Map<String, Any?> ?: return fail(422, "invalid", "Dati mancanti.")
        val email = account["email"] as? String ?: ""
        if (email in users) return fail(409, "email_taken", "Questa email è già registrata.")
        if (p["termsAccepted"] != true) return fail(422, "terms", "Accetta le condizioni per continuare.")
        users[email] = account["password"] as? String ?: ""
        operators[email] = Operator(newcomerSeed(p).toJson().toString(), media)
        return json(mapOf("ok" to true), 201)
    }

    /** Il seme di un nuovo operatore: l'account e la prima esperienza con la sua offerta, come li ha mandati. */
    private fun newcomerSeed(p: Obj): Map<String, Any?> {
        val account = p["account"] as Map<String, Any?>
        val company = p["company"] as Map<String, Any?>
        val first = (p["firstExperience"] as? Map<String, Any?>)?.let { DemoSeed.experience("ex-1", it) + ("status" to "pending_review") }
        val offer = first?.let { e ->
            val group = e["netGroup"] as? Number
            mapOf(
                "id" to "of-1", "experienceId" to "ex-1", "sharedEnabled" to (e["netAdult"] != null),
                "sharedNet" to e["netAdult"], "sharedSeats" to e["maxParticipants"], "privateEnabled" to (group != null),
                "privateTiers" to listOfNotNull(group?.let { mapOf("maxGuests" to e["maxParticipants"], "net" to it) }),
                "status" to "draft", "pauseReason" to null, "weeklyTimes" to emptyMap<String, Any>(),
                "durationMinutes" to e["durationMinutes"],
            )
        }
        return mapOf(
            "operator" to company["businessName"],
            "settings" to p["directBooking"],
            "account" to mapOf(
                "state" to "in_review", "email" to account["email"], "businessName" to company["businessName"],
                "firstName" to account["firstName"], "lastName" to account["lastName"], "phone" to account["phone"],
                "vatNumber" to company["vatNumber"], "city" to company["city"],
                "zones" to listOf((p["zone"] as Map<String, Any?>)["area"]), "categories" to p["categories"],
            ),
            "experiences" to listOfNotNull(first),
            "offers" to listOfNotNull(offer),
        )
    }

    private fun deleteAccount(user: String, p: Obj): Pair<Int, String> {
        if (users[user] != p["password"]) return fail(422, "wrong_password", "Password non corretta.")
        users.remove(user)
        operators.remove(user)
        sessions.values.removeAll { it == user }
        return json(mapOf("ok" to true, "deleted" to true))
    }
}

/** I dati di un operatore, dal suo seme: quel che serve la DemoBackend e lo stato proprio del server. */
@Suppress("UNCHECKED_CAST")
private class Operator(seedText: String, private val media: File) {
    private val seed = DemoSeed.resolve(Json.parseToJsonElement(seedText).toAny(), Instant.now(), "") as Obj
    private val demo = DemoBackend(seedText, "", media)

    private fun list(key: String) = (seed[key] as? MutableList<Obj>) ?: mutableListOf()

    // Stato proprio: gare, servizi esterni, controparti, riepiloghi.
    private val open = list("gare")
    private val mine = mutableListOf<Obj>()
    private val ext = mutableListOf<Obj>()
    private val counterparts = list("counterparts")
    private val recaps = (seed["messages"] as? Map<String, List<Obj>>).orEmpty().values.flatten()
        .mapNotNull { it["recap"] as? Obj }.associateBy { it["id"] as String }
    private var counter = 100

    fun route(
        path: String, method: String, query: Map<String, String>, p: Obj,
        body: kotlinx.serialization.json.JsonElement?,
    ): Pair<Int, String> {
        val seg = path.split("/")
        val id = seg.getOrNull(1)
        return when (seg[0]) {
            "recaps" -> answer(recaps[id] ?: return fail(404, "not_found", "Riepilogo non trovato."), p)
            "chat" -> demo.handle(path, method, query, body).let { (status, out) ->
                // I riepiloghi dei messaggi si mostrano con le risposte date qui.
                val detail = Json.parseToJsonElement(out).toAny() as Obj
                (detail["messages"] as? List<Obj>)?.forEach { m ->
                    recaps[(m["recap"] as? Map<*, *>)?.get("id")]?.let { m["recap"] = it }
                }
                status to detail.toJson().toString()
            }
            "calendar" -> demo.handle(path, method, query, body).let { (status, out) ->
                val reply = Json.parseToJsonElement(out).toAny() as Obj
                withExternals(reply["days"] as List<Obj>)
                status to reply.toJson().toString()
            }
            "gare" -> gare(id, seg.getOrNull(2), p)
            "ext-services" -> extServices(id, seg.getOrNull(2), method, query, p)
            "accounting" -> if (id == null) accounting(query["month"].orEmpty()) else settle(id, p["party"])
            "counterparts" -> counterparts(id, method, p)
            "media" -> upload(p["imageBase64"] as? String)
            else -> demo.handle(path, method, query, body)
        }
    }


    // ── Riepiloghi ────────────────────────────────────────────────────────

    private fun answer(r: Obj, p: Obj): Pair<Int, String> {
        val now = Instant.now().toString()
        when {
            r["status"] == "superseded" -> return fail(409, "superseded", "Questo elenco è stato sostituito da uno aggiornato.")
            p["answer"] == "ack" && r["status"] != "pending" -> return fail(409, "answered", "Hai già confermato questo elenco.")
            p["answer"] == "ack" -> {
                r["status"] = "acknowledged"
                r["acknowledgedAt"] = now
            }
            p["answer"] == "problem" -> {
                if ((r["services"] as List<Obj>).none { it["id"] == p["serviceId"] })
                    return fail(422, "unknown_service", "Scegli il servizio.")
                if (!RecapLogic.noteValid(p["note"] as? String ?: "")) return fail(422, "invalid_note", "Nota non valida.")
                r["status"] = "problem"
                r["problems"] = (r["problems"] as? List<Any?>).orEmpty() +
                    mapOf("serviceId" to p["serviceId"], "note" to p["note"], "at" to now)
            }
            else -> return fail(422, "invalid_answer", "Risposta non valida.")
        }
        return json(mapOf("ok" to true, "recap" to r))
    }

    // ── Gare ──────────────────────────────────────────────────────────────

    private fun gare(jobId: String?, action: String?, p: Obj): Pair<Int, String> {
        if (jobId == null) return json(mapOf("open" to open, "mine" to mine, "serverNow" to Instant.now().toString()))
        val card = open.find {
            it["jobId"] == jobId && Instant.parse(it["expiresAt"] as String).isAfter(Instant.now())
        }
        if (card == null || mine.any { it["jobId"] == jobId }) return fail(409, "closed", "Questa gara si è già chiusa.")
        if (action == "decline") {
            open.remove(card)
            return json(mapOf("ok" to true))
        }
        val candidate = (card["candidates"] as List<Obj>).find { it["inventoryId"] == p["inventoryId"] }
            ?: return fail(422, "not_eligible", "Questa offerta non è tra quelle richieste.")
        val listNet = candidate["listNet"] as? Number
        val net = (p["net"] as? Number ?: listNet)?.toDouble() ?: return fail(422, "unpriced", "Manca il netto.")
        val cap = (card["maxNet"] as? Number)?.toDouble()
        if (GareLogic.overCap(net, cap)) return json(mapOf(
            "error" to "above_cap", "message" to "Oltre il netto massimo di € $cap.", "maxNet" to cap,
        ), 422)
        // Sotto meta' listino serve la conferma esplicita.
        val minNet = listNet?.toDouble()?.div(2)
        if (minNet != null && net < minNet && p["confirmLow"] != true) return json(mapOf(
            "error" to "low_price", "message" to "Netto molto basso.", "minNet" to minNet,
        ), 409)
        val offerId = "go-${++counter}"
        mine += mutableMapOf(
            "jobId" to jobId, "offerId" to offerId, "inventoryId" to candidate["inventoryId"], "net" to net,
            "status" to "pending", "origin" to card["origin"], "partnerName" to card["partnerName"], "maxNet" to cap,
        )
        return json(mapOf("ok" to true, "offerId" to offerId))
    }

    // ── Servizi esterni e contabilità ─────────────────────────────────────

    /** Il calendario della demo con i servizi esterni: in elenco, e tolti dai posti del loro orario. */
    private fun withExternals(days: List<Obj>, except: String? = null) {
        for (day in days) for (offer in day["offers"] as List<Obj>) {
            val here = ext.filter { it["offerId"] == offer["offerId"] && it["date"] == day["date"] && it["id"] != except }
            offer["externals"] = here.map { s -> s.filterKeys { it in listOf("id", "time", "mode", "guests", "guestName") } }
            for (slot in offer["slots"] as List<Obj>) {
                val at = here.filter { it["time"] == slot["time"] }
                val taken = at.filter { it["mode"] == "shared" }.sumOf { num(it["guests"]).toInt() }
                slot["sharedLeft"] = max(0, num(slot["sharedLeft"]).toInt() - taken)
                if (at.any { it["mode"] == "private" }) slot["privateFree"] = false
            }
        }
    }

    private fun extServices(id: String?, action: String?, method: String, query: Map<String, String>, p: Obj): Pair<Int, String> {
        if (id == null && method == "GET") {
            return json(mapOf("services" to ext.filter { (it["date"] as String).startsWith(query["month"].orEmpty()) }.map(::view)))
        }
        val existing = id?.let { ext.find { s -> s["id"] == it } ?: return fail(404, "not_found", "Servizio non trovato.") }
        when {
            existing != null && method == "GET" -> return json(mapOf("service" to view(existing)))
            existing != null && method == "DELETE" -> ext.remove(existing)
            existing != null && action == "collect" -> existing["collected"] = true
            else -> return saveExt(existing, p)
        }
        return json(mapOf("ok" to true))
    }

    private fun saveExt(existing: Obj?, p: Obj): Pair<Int, String> {
        val date = p["date"] as? String ?: return fail(422, "invalid", "Data mancante.")
        val days = Json.parseToJsonElement(demo.handle("calendar", "GET", mapOf("from" to date, "to" to date), null).second)
            .toAny().let { (it as Obj)["days"] as List<Obj> }
        withExternals(days, existing?.get("id") as? String)
        val offer = days.flatMap { it["offers"] as List<Obj> }.find { it["offerId"] == p["offerId"] }
            ?: return fail(422, "invalid", "Esperienza non trovata.")
        val slot = (offer["slots"] as List<Obj>).find { it["configured"] == true && it["time"] == p["time"] }
        // Oltre i posti liberi (condiviso) o con l'orario gia' occupato (privato) serve la conferma.
        if (slot != null && p["confirmOverbook"] != true) {
            val left = num(slot["sharedLeft"]).toInt()
            if (p["mode"] == "shared" && num(p["guests"]) > left)
                return json(mapOf("error" to "over_capacity", "message" to "Posti esauriti.", "seatsFree" to left), 409)
            if (p["mode"] == "private" && slot["privateFree"] != true)
                return json(mapOf("error" to "over_capacity", "message" to "Orario occupato.", "seatsFree" to null), 409)
        }
        val s = existing ?: mutableMapOf<String, Any?>("id" to "xs-${++counter}", "collected" to false).also { ext += it }
        s.putAll(p - "confirmOverbook")
        s["experienceTitle"] = offer["title"]
        s["takesSeats"] = p["mode"] == "shared"
        s["channel"] = "manual"
        s["supplierName"] = counterparts.find { it["id"] == p["supplierId"] }?.get("name")
        s["externalOperatorName"] = counterparts.find { it["id"] == p["externalOperatorId"] }?.get("name")
        return json(mapOf("ok" to true, "service" to view(s)), if (existing == null) 201 else 200)
    }

    /**
     * Il servizio con il suo conto: si incassa sul posto il saldo indicato (tutto il prezzo senza
     * struttura); il resto lo tiene la struttura e ce lo deve (avere); il collega va pagato (dare).
     */
    private fun view(s: Obj): Obj {
        val price = num(s["price"])
        val incasso = (s["balanceAmount"] as? Number)?.toDouble() ?: if (s["supplierId"] == null) price else 0.0
        val avere = if (s["supplierId"] == null) 0.0 else max(0.0, price - incasso)
        val dare = num(s["externalOperatorCost"])
        return (s - "collected").toMutableMap().apply {
            put("margin", price - dare)
            put("ledger", mapOf(
                "incasso" to incasso, "avere" to avere, "dare" to dare,
                "riscosso" to (s["supplierSettledAt"] != null), "incassato" to (s["collected"] == true),
            ))
        }
    }

    private fun accounting(month: String): Pair<Int, String> {
        val services = ext.filter { (it["date"] as String).startsWith(month) }.map { s ->
            val l = view(s)["ledger"] as Map<String, Any?>
            mapOf(
                "id" to s["id"], "source" to "ext", "date" to s["date"], "time" to s["time"],
                "title" to (s["experienceTitle"] ?: "Servizio esterno"),
                "counterpart" to (s["supplierName"] ?: s["externalOperatorName"]), "guests" to s["guests"],
                "price" to num(s["price"]), "collected" to if (l["incassato"] == true) l["incasso"] else 0.0,
                "avere" to l["avere"], "dare" to l["dare"], "externalOperatorCost" to l["dare"],
                "margin" to num(s["price"]) - num(l["dare"]),
                "supplierOpen" to (s["supplierId"] != null && s["supplierSettledAt"] == null && num(l["avere"]) > 0),
                "externalOperatorOpen" to (s["externalOperatorId"] != null && s["externalOperatorSettledAt"] == null && num(l["dare"]) > 0),
                "supplierId" to s["supplierId"], "externalOperatorId" to s["externalOperatorId"],
            )
        }
        fun sum(key: String, of: List<Map<String, Any?>> = services) = of.sumOf { num(it[key]) }
        fun name(id: Any?) = counterparts.find { it["id"] == id }?.get("name") ?: ""
        return json(mapOf(
            "month" to month, "count" to services.size, "price" to sum("price"), "collected" to sum("collected"),
            "avere" to sum("avere"), "dare" to sum("dare"), "externalOperatorCost" to sum("externalOperatorCost"),
            "margin" to sum("margin"), "services" to services,
            "bySupplier" to services.filter { it["supplierId"] != null }.groupBy { it["supplierId"] }.map { (id, of) ->
                val openOnes = of.filter { it["supplierOpen"] == true }
                mapOf(
                    "id" to id, "name" to name(id), "count" to of.size, "avere" to sum("avere", of), "dare" to 0.0,
                    "open" to openOnes.size, "openAmount" to sum("avere", openOnes),
                )
            },
            "byExternalOperator" to services.filter { it["externalOperatorId"] != null }.groupBy { it["externalOperatorId"] }.map { (id, of) ->
                val openOnes = of.filter { it["externalOperatorOpen"] == true }
                mapOf(
                    "id" to id, "name" to name(id), "count" to of.size, "due" to sum("dare", of),
                    "open" to openOnes.size, "openDue" to sum("dare", openOnes),
                )
            },
        ))
    }

    private fun settle(id: String, party: Any?): Pair<Int, String> {
        val s = ext.find { it["id"] == id } ?: return fail(404, "not_found", "Servizio non trovato.")
        val key = when (party) {
            "supplier" -> "supplier"
            "externalOperator" -> "externalOperator"
            else -> return fail(422, "invalid_party", "Controparte non valida.")
        }
        if (s[key + "Id"] == null) return fail(409, "no_party", "Il servizio non ha questa controparte.")
        s[key + "SettledAt"] = Instant.now().toString()
        return json(mapOf("ok" to true))
    }

    private fun counterparts(id: String?, method: String, p: Obj): Pair<Int, String> = when {
        id == null && method == "GET" -> json(mapOf("counterparts" to counterparts))
        id == null -> {
            val name = (p["name"] as? String)?.trim().orEmpty()
            if (name.isEmpty()) fail(422, "name_required", "Scrivi il nome.")
            else {
                val c = mutableMapOf("id" to "cp-${++counter}", "archived" to false) + p + ("name" to name)
                counterparts += c.toMutableMap()
                json(mapOf("ok" to true, "counterpart" to c), 201)
            }
        }
        else -> counterparts.find { it["id"] == id }?.let {
            it["archived"] = true
            json(mapOf("ok" to true))
        } ?: fail(404, "not_found", "Controparte non trovata.")
    }

    // ── Foto ──────────────────────────────────────────────────────────────

    private fun upload(base64: String?): Pair<Int, String> {
        val bytes = runCatching { Base64.getDecoder().decode(base64!!) }.getOrNull()
            ?: return fail(422, "invalid_image", "Foto non valida.")
        val name = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val file = File(media, "$name.jpg").apply { writeBytes(bytes) }
        return json(mapOf("ok" to true, "url" to file.toURI().toString()))
    }

}

private fun json(v: Any?, status: Int = 200) = status to v.toJson().toString()
private fun fail(status: Int, error: String, message: String) = json(mapOf("error" to error, "message" to message), status)

/** Avvio a mano: `StandInServerKt [porta]` (8080 se manca), sul 127.0.0.1. */
fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stand-in server on ${server.url} (sign-in ${server.authUrl})")
}
