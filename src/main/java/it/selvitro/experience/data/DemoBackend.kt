/*
 * Serves an in-memory demo of the operator API: handle takes a path, method, query and JSON body,
 * and returns an HTTP status paired with JSON text. The seed JSON is parsed once into nested
 * mutable maps and lists held in db. Every route reads and changes those same collections, so a
 * change made by one call shows up in later calls and in derived views such as the calendar, the
 * booking sheet and the completeness score. The first path segment picks the route; deeper
 * segments pick an item by id and a sub-action. Ids come from one shared counter, and handle is
 * synchronized so calls never interleave on this state.
 */
package it.selvitro.experience.data

import java.io.File
import java.time.Instant
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Demo interattiva: stato in memoria. */
class DemoBackend(
    seed: String,
    private val imageBase: String,
    private val mediaDir: File?,
    private val now: () -> Instant = { Instant.now() },
) {
    // Shared by every uuid call whatever its prefix. It is incremented before use, so the first
    // generated id ends in 101 and each call gets a new number.
    private var idCounter = 100

    // The whole demo state. The seed is parsed, turned into plain Kotlin values and passed to
    // DemoSeed.resolve with the current time and the image base; the cast throws at construction
    // if the result is not a map.
    @Suppress("UNCHECKED_CAST")
    private val db: MutableMap<String, Any?> =
        DemoSeed.resolve(Json.parseToJsonElement(seed).toAny(), now(), imageBase) as MutableMap<String, Any?>

    // Name shown on outgoing chat messages and in voucher text; it falls back to the fixed label
    // when the seed has no string under operator.
    private val operatorName get() = db["operator"] as? String ?: "Demo Experiences"

    // Returns the list stored under key, creating and storing an empty one on first use so every
    // route can add to it directly; a key holding a non-list value makes the cast throw.
    @Suppress("UNCHECKED_CAST")
    private fun list(key: String) = db.getOrPut(key) { ArrayList<MutableMap<String, Any?>>() }
        as MutableList<MutableMap<String, Any?>>
    // Same lazy creation as list, for string-keyed maps such as settings, account, messages and
    // sheetExtra.
    @Suppress("UNCHECKED_CAST")
    private fun obj(key: String) = db.getOrPut(key) { LinkedHashMap<String, Any?>() }
        as MutableMap<String, Any?>

    // Shorthands for the collections the routes share; the calendar, the completeness checks and
    // the booking sheet read the same lists the routes change.
    private fun experiences() = list("experiences")
    private fun offers() = list("offers")
    private fun departures() = list("departures")
    private fun requests() = list("requests")
    private fun closures() = list("closures")
    private fun resources() = list("resources")
    private fun threads() = list("threads")

    // Routes one call and returns status and JSON text. It is synchronized because every branch
    // reads and writes db and idCounter in place.
    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun handle(path: String, method: String, query: Map<String, String>, body: JsonElement?): Pair<Int, String> {
        // A missing body, or one that is not a JSON object, becomes an empty map, so every route
        // can look fields up without null checks.
        val payload = (body?.toAny() as? Map<String, Any?>) ?: emptyMap()
        // Empty pieces are dropped, so a leading, trailing or doubled slash does not change the
        // route: /offers/ and offers both give [offers].
        val segments = path.split("/").filter { it.isNotEmpty() }
        // Read once so that every timestamp in one response agrees.
        val now = now()
        val head = segments.firstOrNull()

        return when (head) {
            // An empty path has no head segment.
            null -> fail(404, "not_found", "Non trovato.")

            "settings" -> {
                val settings = obj("settings")
                // The direct-booking subpath nests the flag under enabled.experience. A PATCH
                // changes it only when that value is a Boolean, and the reply reports true only
                // when the stored flag is exactly true.
                if (segments.getOrNull(1) == "direct-booking") {
                    if (method == "PATCH") {
                        (payload["enabled"] as? Map<String, Any?>)?.get("experience")
                            ?.let { it as? Boolean }?.let { settings["directBookingEnabled"] = it }
                    }
                    return json(mapOf(
                        "enabled" to mapOf("experience" to (settings["directBookingEnabled"] == true)),
                        "explanation" to demoDirectExplanation(),
                        "serverNow" to DemoSeed.iso(now),
                    ))
                }
                // On the plain settings path a PATCH copies the two fields as sent, with no type
                // check. The reply returns the whole settings map, including any other keys from
                // the seed.
                if (method == "PATCH") {
                    payload["autoAcceptHours"]?.let { settings["autoAcceptHours"] = it }
                    payload["directBookingEnabled"]?.let { settings["directBookingEnabled"] = it }
                }
                json(settings)
            }

            "account" -> {
                when {
                    segments.size == 1 -> {
                        // Copied so that the completeness block added below stays out of the
                        // stored account.
                        val account = obj("account").toMutableMap()
                        account["experiences"] = withCompleteness()
                        json(account)
                    }
                    // Deletion only checks that the password is non-empty; nothing is removed from
                    // db.
                    segments.getOrNull(1) == "delete" -> {
                        val password = payload["password"] as? String
                        if (password.isNullOrEmpty()) fail(422, "wrong_password", "Password non corretta.")
                        else json(mapOf("ok" to true, "deleted" to true))
                    }
                    else -> fail(404, "not_found", "Non trovato.")
                }
            }

            "experiences" -> {
                // POST on the collection creates a card from the payload. With submit true it goes
                // straight to pending_review, otherwise it starts as draft; it is inserted first
                // so it heads later listings.
                if (segments.size == 1 && method == "POST") {
                    val created = DemoSeed.experience(uuid("1"), payload)
                    created["status"] = if (payload["submit"] == true) "pending_review" else "draft"
                    experiences().add(0, created)
                    return json(mapOf("ok" to true, "experience" to created), 201)
                }
                // Any other call on experiences addresses one card by the second segment, whatever
                // the method, and updates it; a missing id or unknown card gives 404.
                val exp = find(experiences(), segments.getOrNull(1))
                    ?: return fail(404, "not_found", "Scheda non trovata.")
                // Three states are checked in order: liveEditable, then editable. Any other card
                // is locked and refuses every change with 409.
                if (exp["liveEditable"] == true) {
                    // Scheda online: i netti vivono sull'offerta.
                    for (priceKey in listOf("netAdult", "netGroup", "netChild", "bookingMode")) {
                        // The whole update is refused if any price key is present, even alongside
                        // valid fields, so nothing is applied partly.
                        if (priceKey in payload) return fail(
                            422, "prices_on_offer",
                            "I netti di una scheda online si cambiano nella schermata Netti della tua offerta.",
                        )
                    }
                    // Unlike the editable branch, submit is copied too and status is left alone.
                    exp.putAll(payload)
                    json(mapOf(
                        "ok" to true, "experience" to exp,
                        "live" to mapOf("translated" to 4, "translationPending" to false),
                    ))
                } else if (exp["editable"] == true) {
                    // Every field except submit is copied, so a card can be saved and submitted in
                    // one call.
                    payload.forEach { (k, v) -> if (k != "submit") exp[k] = v }
                    if (payload["submit"] == true) exp["status"] = "pending_review"
                    json(mapOf("ok" to true, "experience" to exp))
                } else {
                    fail(409, "locked", "La scheda è in pausa o archiviata da SelviTro: per riattivarla scrivi a SelviTro dalla tab Messaggi.")
                }
            }

            "offers" -> {
                // The collection path returns the offers for any method.
                if (segments.size == 1) return json(mapOf("offers" to offers()))
                val offer = find(offers(), segments[1]) ?: return fail(404, "not_found", "Offerta non trovata.")
                if (segments.getOrNull(2) == "schedule") {
                    // Only an explicit null counts here. Leaving shared_seats out keeps the
                    // current value, while sending null on an offer with the shared mode on is
                    // refused before anything changes.
                    if (payload.containsKey("shared_seats") && payload["shared_seats"] == null && offer["sharedEnabled"] == true)
                        return fail(422, "shared_seats_required", "Indica i posti del tour condiviso.")
                    // The payload uses snake_case keys and the stored offer uses camelCase, so
                    // each field is mapped by hand.
                    payload["weekly_times"]?.let { offer["weeklyTimes"] = it }
                    if (payload.containsKey("shared_seats")) offer["sharedSeats"] = payload["shared_seats"]
                    if (payload.containsKey("duration_minutes")) offer["durationMinutes"] = payload["duration_minutes"]
                    (payload["resourceIds"] as? List<*>)?.let { resourceIds ->
                        resources().forEach { resource ->
                            resource["offerIds"] = ((resource["offerIds"] as? List<*>) ?: emptyList<String>())
                                .filterNot { it == offer["id"] }.toMutableList().also {
                                    // Each resource first loses this offer id and gets it back
                                    // only if it is listed in resourceIds, so the list replaces
                                    // the old links instead of adding to them; without resourceIds
                                    // the links stay as they are.
                                    if (resourceIds.contains(resource["id"])) it.add(offer["id"])
                                }
                        }
                    }
                    json(mapOf("ok" to true))
                } else {
                    // Any other offer path merges the payload into the offer, then derives status
                    // from the payload alone, not from the merged offer.
                    offer.putAll(payload)
                    val tiers = payload["privateTiers"] as? List<Map<String, Any?>> ?: emptyList()
                    // Example: privateEnabled true with tier nets 55 and 35 sets floorIssue, so
                    // the offer is paused with price_too_low.
                    val floorIssue = payload["privateEnabled"] == true &&
                        tiers.any { num(it["net"]) < 40.0 }
                    // If neither mode is true in the payload, the offer is paused with
                    // no_mode_enabled, even when the stored offer had a mode on from before;
                    // price_too_low wins when both apply.
                    val noMode = !(payload["sharedEnabled"] == true || payload["privateEnabled"] == true)
                    offer["status"] = if (!noMode && !floorIssue) "published" else "paused"
                    offer["pauseReason"] = when {
                        floorIssue -> "price_too_low"
                        noMode -> "no_mode_enabled"
                        else -> null
                    }
                    // The reply is the merged offer with its new status and pauseReason.
                    json(offer)
                }
            }

            "departures" -> {
                if (segments.size == 1) return json(mapOf("departures" to departures()))
                val departure = find(departures(), segments[1]) ?: return fail(404, "not_found", "Partenza non trovata.")
                // A departure can be decided only once, while it is awaiting_operator; any later
                // call gets 409.
                if (departure["state"] != "awaiting_operator") return fail(409, "decided", "Hai già deciso per questa partenza.")
                // Any decision other than cancel means the departure goes ahead. Example: paid 6
                // with decision cancel gives state cancelled, refunded 6, customers 6; with go,
                // refunded is 0.
                val cancel = payload["decision"] == "cancel"
                departure["state"] = if (cancel) "cancelled" else "go"
                json(mapOf(
                    "ok" to true, "state" to departure["state"],
                    "refunded" to if (cancel) num(departure["paid"]).toInt() else 0,
                    "manual" to 0, "customers" to num(departure["paid"]).toInt(),
                ))
            }

            "requests" -> {
                // /requests lists all requests, /requests/{id} returns the booking sheet, and a
                // third segment picks an action.
                if (segments.size == 1) return json(mapOf("requests" to requests()))
                val request = find(requests(), segments[1]) ?: return fail(404, "not_found", "Richiesta non trovata.")
                if (segments.size == 2) return json(mapOf("booking" to sheet(request)))
                when (segments[2]) {
                    "confirm", "decline" -> {
                        // Only an open request can be answered. Confirm moves it to
                        // awaiting_deposit, not to confirmed, and the response deadline is cleared
                        // either way.
                        if (request["state"] != "open") return fail(409, "confirm_failed", "Richiesta già gestita.")
                        request["state"] = if (segments[2] == "confirm") "awaiting_deposit" else "declined"
                        request["respondBy"] = null
                        (payload["hostResponse"] as? String)?.let { request["hostResponse"] = it }
                        return json(mapOf("ok" to true, "outcome" to "done", "detail" to null))
                    }
                    "chat" -> {
                        // One thread per booking: an existing thread is returned instead of a
                        // second one.
                        val existing = threads().find { it["bookingId"] == request["id"] }
                        if (existing != null) return json(mapOf("threadId" to existing["id"]))
                        // The thread id uses the last four characters of the request id, so a
                        // request id ending in 0123 gives th-0123. An empty message list is stored
                        // under the same key so the thread detail route finds it.
                        val threadId = "th-" + (request["id"] as? String ?: "").takeLast(4)
                        threads().add(0, mutableMapOf(
                            "id" to threadId, "kind" to "customer_operator", "title" to request["guestName"],
                            "lastMessagePreview" to null, "lastMessageAt" to null, "unread" to false,
                            "closed" to false, "bookingId" to request["id"],
                        ))
                        messages()[threadId] = ArrayList<Any?>()
                        return json(mapOf("threadId" to threadId))
                    }
                    "voucher" -> {
                        // A voucher needs state confirmed, and awaiting_deposit is refused. Each
                        // send overwrites voucherSentAt, which the sheet then reports.
                        if (request["state"] != "confirmed")
                            return fail(409, "not_confirmed", "Il voucher parte quando il cliente ha pagato l'acconto.")
                        val iso = DemoSeed.iso(now)
                        request["voucherSentAt"] = iso
                        return json(mapOf("ok" to true, "sentAt" to iso))
                    }
                }
                // An unknown action falls through to 404.
                fail(404, "not_found", "Non trovato.")
            }

            "calendar" -> {
                // Keys must be ISO yyyy-MM-dd strings because calendar parses them with LocalDate.
                // The default range runs from today to 30 days later, both ends included.
                val today = DemoSeed.dayKey(0, now)
                val from = query["from"] ?: today
                val to = query["to"] ?: DemoSeed.addDays(30, today)
                json(mapOf("days" to calendar(from, to)))
            }

            "closures" -> when (method) {
                "GET" -> json(mapOf("closures" to closures()))
                "DELETE" -> {
                    // Removes every closure whose id equals the id query parameter; an unknown id
                    // still answers ok.
                    closures().removeAll { it["id"] == query["id"] }
                    json(mapOf("ok" to true))
                }
                else -> {
                    // Any method other than GET or DELETE creates a closure.
                    val id = uuid("4")
                    // Missing bounds are stored as empty strings.
                    val from = payload["from"] as? String ?: ""
                    val to = payload["to"] as? String ?: ""
                    val offerId = payload["offerId"] as? String
                    val entry: MutableMap<String, Any?> = mutableMapOf(
                        "id" to id, "offerId" to offerId, "from" to from, "to" to to, "reason" to payload["reason"],
                    )
                    closures().add(entry)
                    // Reports paid bookings that fall inside the new closure without cancelling
                    // them: same offer, depositPaid true, and a date between from and to
                    // inclusive. ISO dates order correctly as strings. The closure is saved either
                    // way.
                    val conflicts = requests().filter {
                        it["offerId"] == offerId && (it["depositPaid"] == true) &&
                            (it["date"] as? String ?: "") >= from && (it["date"] as? String ?: "") <= to
                    }.map { mapOf("ref" to it["refCode"], "date" to it["date"]) }
                    json(mapOf("ok" to true, "id" to id, "conflicts" to conflicts))
                }
            }

            "media" -> {
                // Decoding errors are caught and turned into null, so a bad payload gives 422
                // instead of an exception.
                val bytes = try {
                    java.util.Base64.getDecoder().decode(payload["imageBase64"] as? String ?: "")
                } catch (e: Throwable) {
                    null
                }
                if (bytes == null) {
                    fail(422, "invalid_image", "Foto non valida.")
                } else {
                    // Without a media directory the upload is refused with the same error as a bad
                    // image.
                    val dir = mediaDir ?: return fail(422, "invalid_image", "Foto non valida.")
                    dir.mkdirs()
                    // A random UUID in the name keeps uploads from overwriting each other. The
                    // reply returns a file URI, not an http URL.
                    val file = File(dir, "demo-${java.util.UUID.randomUUID()}.jpg")
                    file.writeBytes(bytes)
                    json(mapOf("ok" to true, "url" to file.toURI().toString()))
                }
            }

            "push-token" -> json(mapOf("ok" to true))

            "chat" -> {
                // The bare chat path lists threads on GET and posts a message for any other
                // method.
                if (segments.size == 1) {
                    if (method == "GET") {
                        json(mapOf("threads" to threads(), "contacts" to emptyList<Any>()))
                    } else {
                        // A message with no threadId goes to th-demo-admin.
                        val threadId = payload["threadId"] as? String ?: "th-demo-admin"
                        val iso = DemoSeed.iso(now)
                        val message: MutableMap<String, Any?> = mutableMapOf(
                            "id" to "s${uuid("6")}", "sender" to "operator", "senderName" to operatorName,
                            "body" to (payload["body"] as? String ?: ""), "createdAt" to iso, "mine" to true,
                        )
                        (messages().getOrPut(threadId) { ArrayList<Any?>() } as MutableList<Any?>).add(message)
                        // The preview is updated only when a thread with that id exists; the
                        // message is stored under the id either way, creating its list if needed.
                        find(threads(), threadId)?.let {
                            it["lastMessagePreview"] = payload["body"] as? String ?: ""
                            it["lastMessageAt"] = iso
                        }
                        json(mapOf("ok" to true, "threadId" to threadId, "message" to mapOf("id" to message["id"], "createdAt" to iso)))
                    }
                } else {
                    // An unknown thread gives 404.
                    val thread = find(threads(), segments[1]) ?: return fail(404, "not_found", "Conversazione non trovata.")
                    // Opening a thread marks it read.
                    thread["unread"] = false
                    // Only customer threads link back to their booking through bookingId; other
                    // kinds send booking null.
                    val request = if (thread["kind"] == "customer_operator")
                        find(requests(), thread["bookingId"] as? String) else null
                    json(mapOf(
                        "title" to thread["title"], "kind" to thread["kind"], "closed" to (thread["closed"] ?: false),
                        "booking" to request?.let {
                            // Example: experience Tour and reference BK-12 give the subtitle Tour
                            // · BK-12.
                            val experience = it["experienceTitle"] as? String ?: ""
                            val reference = it["refCode"] as? String ?: ""
                            mapOf(
                                "ref" to reference, "customerName" to thread["title"], "productName" to experience,
                                "subtitle" to "$experience · $reference",
                            )
                        },
                        "otherReadUpTo" to if (thread["kind"] == "customer_operator") DemoSeed.iso(now) else null,
                        "messages" to (messages()[segments[1]] ?: emptyList<Any>()),
                    ))
                }
            }

            "gare" -> {
                if (segments.size == 1) {
                    json(mapOf(
                        "open" to emptyList<Any>(), "mine" to emptyList<Any>(),
                        "serverNow" to now.toString(),
                    ))
                } else {
                    // Every deeper gare path is refused, whatever the method.
                    fail(403, "demo", "Nella demo non si salva: accedi col tuo account.")
                }
            }

            "resources" -> when (method) {
                "GET" -> json(mapOf("resources" to resources()))
                "POST" -> {
                    // New resources start active with no linked offers; links are set through the
                    // offer schedule route.
                    val resource = mutableMapOf<String, Any?>(
                        "id" to uuid("5"), "name" to payload["name"], "active" to true, "offerIds" to ArrayList<Any?>(),
                    )
                    resources().add(resource)
                    json(mapOf("ok" to true, "resource" to resource), 201)
                }
                else -> {
                    // Any other method toggles active on the resource named by the payload id.
                    // Unknown ids and non-Boolean values change nothing, yet the reply is still
                    // ok.
                    find(resources(), payload["id"] as? String)?.let { resource ->
                        (payload["active"] as? Boolean)?.let { resource["active"] = it }
                    }
                    json(mapOf("ok" to true))
                }
            }

            "counterparts", "accounting", "ext-services" -> if (method == "GET") {
                // GET returns empty lists for ext-services and counterparts and an empty object
                // for accounting; writes are refused with 403.
                json(
                    if (head == "ext-services") mapOf("services" to emptyList<Any>())
                    else if (head == "counterparts") mapOf("counterparts" to emptyList<Any>())
                    else emptyMap<String, Any?>()
                )
            } else {
                fail(403, "demo", "Nella demo non si salva: accedi col tuo account.")
            }

            else -> fail(404, "not_found", "Non trovato.")
        }
    }

    // Message lists keyed by thread id.
    private fun messages() = obj("messages")

    // Linear search by id; a null id matches items whose id is missing or null.
    private fun find(list: List<MutableMap<String, Any?>>, id: String?) = list.find { it["id"] == id }

    // Builds the booking sheet from the stored request plus the sheetExtra entry for its id, which
    // holds details the request lacks. Contact and voucher stay null until the request is
    // confirmed, so the guest phone and email appear only after payment.
    @Suppress("UNCHECKED_CAST")
    private fun sheet(r: Map<String, Any?>): MutableMap<String, Any?> {
        val extra = obj("sheetExtra")[r["id"]] as? Map<String, Any?> ?: emptyMap()
        val confirmed = r["state"] == "confirmed"
        val ref = r["refCode"] as? String ?: ""
        val sheet: MutableMap<String, Any?> = mutableMapOf(
            "id" to r["id"], "refCode" to ref, "state" to r["state"],
            "experienceTitle" to r["experienceTitle"], "date" to r["date"], "time" to r["departureTime"],
            "guests" to r["guests"], "mode" to r["mode"], "meetingPoint" to extra["meetingPoint"],
            "durationMinutes" to extra["durationMinutes"], "guestName" to r["guestName"],
            "guestLocale" to extra["guestLocale"], "message" to r["message"], "netDue" to r["netDue"],
            "depositPaid" to r["depositPaid"], "balanceCollected" to false, "hasChat" to true,
            "contact" to null, "voucher" to null,
        )
        if (confirmed) {
            sheet["contact"] = mapOf(
                "phone" to r["guestPhone"], "email" to extra["email"], "waQuickUrl" to null,
            )
            // Voucher share text in English, one item per line. Guests and netDue are cut to whole
            // numbers, so 3 guests with netDue 120.5 read 3 people and € 120. The mode line always
            // says Private.
            val shareText = listOf(
                "SelviTro voucher · $ref",
                "Experience: ${r["experienceTitle"] ?: ""}",
                "Date and time: ${r["date"] ?: ""} · ${r["departureTime"] ?: ""}",
                "Meeting point: ${extra["meetingPoint"] ?: ""}",
                "${num(r["guests"]).toInt()} people · Private",
                "Balance to pay on site to $operatorName: € ${num(r["netDue"]).toInt()}",
                "By card or cash, same price, no surcharge.",
                "Operator: $operatorName",
                "The full voucher is in your email and in the SelviTro app.",
            ).joinToString("\n")
            // canResend depends only on a known email, and the locale defaults to en.
            sheet["voucher"] = mapOf(
                "sentAt" to r["voucherSentAt"], "canResend" to (extra["email"] != null),
                "locale" to (extra["guestLocale"] ?: "en"), "shareText" to shareText,
            )
        }
        return sheet
    }

    // Builds one entry per day from from to to inclusive, each with a view of every offer: its
    // closure state, its bookings and the free capacity per slot. Keys must be ISO dates, because
    // LocalDate.parse throws on anything else.
    @Suppress("UNCHECKED_CAST")
    private fun calendar(from: String, to: String): List<Map<String, Any?>> {
        val days = ArrayList<Map<String, Any?>>()
        var key = from
        var safety = 0
        // String comparison of ISO dates gives day order, and safety caps the loop at 400 days, so
        // a very wide range ends there.
        while (key <= to && safety++ < 400) {
            // Monday is 1 and Sunday is 7; weeklyTimes is keyed by that number as a string.
            val dow = java.time.LocalDate.parse(key).dayOfWeek.value
            val offerViews = offers().map { offer ->
                val title = find(experiences(), offer["experienceId"] as? String)?.get("title") ?: "Esperienza"
                // A day is closed when any closure for this offer covers it, with both bounds
                // included.
                val closed = closures().any {
                    it["offerId"] == offer["id"] && (it["from"] as? String ?: "") <= key && key <= (it["to"] as? String ?: "")
                }
                // Only confirmed or awaiting_deposit bookings take capacity; open or declined
                // requests do not.
                val dayBookings = requests().filter {
                    it["offerId"] == offer["id"] && it["date"] == key &&
                        (it["state"] == "confirmed" || it["state"] == "awaiting_deposit")
                }
                val times = (offer["weeklyTimes"] as? Map<String, Any?>)?.get(dow.toString())
                val slotTimes = (times as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                val sharedOn = offer["sharedEnabled"] == true
                val privateOn = offer["privateEnabled"] == true
                val seats = num(offer["sharedSeats"]).toInt()
                // An offer with no times on this weekday still shows one unconfigured slot with an
                // empty time, so it appears in the day.
                val slots: List<Any> = if (slotTimes.isEmpty()) {
                    listOf(mapOf(
                        "time" to "", "configured" to false, "closed" to closed,
                        "sharedLeft" to (if (closed || !sharedOn) 0 else seats),
                        "privateFree" to (!closed && privateOn),
                    ))
                } else slotTimes.map { slot ->
                    val sharedLeft = if (closed || !sharedOn) 0 else max(0, seats - sold(dayBookings, slot))
                    // A single private booking at a time makes that slot unavailable for private
                    // use.
                    val privateBusy = dayBookings.any { it["mode"] == "private" && it["departureTime"] == slot }
                    mapOf(
                        "time" to slot, "configured" to true, "closed" to closed,
                        "sharedLeft" to sharedLeft, "privateFree" to (!closed && privateOn && !privateBusy),
                    )
                }
                mapOf(
                    "offerId" to offer["id"], "title" to title, "status" to offer["status"],
                    "slots" to slots,
                    "bookings" to dayBookings.map {
                        // The guest phone is hidden until the deposit is paid, and resourceId is
                        // always null here.
                        mapOf(
                            "id" to it["id"], "refCode" to it["refCode"], "time" to it["departureTime"],
                            "mode" to it["mode"], "guests" to it["guests"], "guestName" to it["guestName"],
                            "guestPhone" to (if (it["depositPaid"] == true) it["guestPhone"] else null),
                            "depositPaid" to it["depositPaid"], "netDue" to it["netDue"], "resourceId" to null,
                        )
                    },
                )
            }
            days.add(mapOf("date" to key, "offers" to offerViews))
            key = DemoSeed.addDays(1, key)
        }
        return days
    }

    // Sums the guests of shared bookings at one departure time; private bookings do not use shared
    // seats.
    private fun sold(dayBookings: List<MutableMap<String, Any?>>, time: String) =
        dayBookings.filter { it["mode"] == "shared" && it["departureTime"] == time }.sumOf { num(it["guests"]).toInt() }

    // Returns copies of the experiences with a completeness block added, leaving the stored cards
    // unchanged. Percent is the share of checks passed, rounded: with 20 checks and 5 missing it
    // is 15 / 20 * 100 = 75.
    private fun withCompleteness(): List<Map<String, Any?>> = experiences().map { exp ->
        val c = checks(exp)
        // Each missing item reports its key with the value found and the target, such as have 3
        // and need 5 for images.
        val missing = c.filterNot { it.ok }.map { mapOf("key" to it.key, "have" to it.have, "need" to it.need) }
        val withC = exp.toMutableMap()
        withC["completeness"] = mapOf(
            "percent" to ((c.size - missing.size).toDouble() / c.size * 100).roundToInt(),
            "missing" to missing,
        )
        withC
    }

    // Scores one card against fixed content rules; each Check holds whether it passes, the
    // measured value and the target.
    @Suppress("UNCHECKED_CAST")
    private fun checks(e: Map<String, Any?>): List<Check> {
        val desc = (e["description"] as? String) ?: ""
        // Words are runs of non-whitespace; the blank piece left by leading spaces is not counted.
        val words = desc.split(Regex("\\s+")).count { it.isNotBlank() }
        val short = ((e["shortDescription"] as? String) ?: "").trim().length
        val images = (e["images"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        val alts = (e["imageAlts"] as? Map<String, Any?>) ?: emptyMap()
        // Counts the images that have a non-null alt text keyed by the image string.
        val altsOk = images.count { alts[it] != null }
        val title = ((e["title"] as? String) ?: "").trim()
        // A title counts as all caps only when it has at least one letter and uppercasing changes
        // nothing; a title of digits alone passes.
        val allCaps = title == title.uppercase() && title.any { it.isLetter() }
        // Campo presente e non vuoto.
        fun has(key: String) = e[key] != null && e[key] != ""
        // Gives 1 or 0 for the have value of presence checks.
        fun one(key: String) = if (has(key)) 1 else 0
        // Ranges are inclusive: a title of 30 to 70 characters passes and 29 fails, and the
        // trimmed short description must be 140 to 160 characters. netAdult passes with any adult
        // or group net above zero, any group tier, or private tiers on an offer of this card.
        // mealsIncluded always passes.
        return listOf(
            Check("title", title.length in 30..70, title.length, 30),
            Check("titleCaps", !allCaps, if (allCaps) 0 else 1, 1),
            Check("category", has("category"), one("category"), 1),
            Check("meetingPoint", has("meetingPoint"), one("meetingPoint"), 1),
            Check("durationMinutes", has("durationMinutes"), one("durationMinutes"), 1),
            Check("languages", (e["languages"] as? List<*>)?.isNotEmpty() == true, (e["languages"] as? List<*>)?.size ?: 0, 1),
            Check("maxParticipants", has("maxParticipants"), one("maxParticipants"), 1),
            Check("netAdult", num(e["netAdult"]) > 0 || num(e["netGroup"]) > 0 || ((e["groupTiers"] as? List<*>)?.size ?: 0) > 0 || offers().any { it["experienceId"] == e["id"] && (it["privateTiers"] as? List<*>)?.isNotEmpty() == true }, 1, 1),
            Check("shortDescription", short in 140..160, short, 140),
            Check("description", words >= 150, words, 150),
            Check("steps", ((e["steps"] as? List<*>)?.size ?: 0) >= 3, (e["steps"] as? List<*>)?.size ?: 0, 3),
            Check("highlights", ((e["highlights"] as? List<*>)?.size ?: 0) >= 4, (e["highlights"] as? List<*>)?.size ?: 0, 4),
            Check("included", ((e["included"] as? List<*>)?.size ?: 0) > 0, (e["included"] as? List<*>)?.size ?: 0, 1),
            Check("excluded", ((e["excluded"] as? List<*>)?.size ?: 0) > 0, (e["excluded"] as? List<*>)?.size ?: 0, 1),
            Check("mealsIncluded", true, 1, 1),
            Check("faq", ((e["faq"] as? List<*>)?.size ?: 0) >= 3, (e["faq"] as? List<*>)?.size ?: 0, 3),
            Check("images", images.size >= 5, images.size, 5),
            Check("imageAlts", images.isNotEmpty() && altsOk == images.size, altsOk, max(images.size, 5)),
            Check("cancellationPolicy", has("cancellationPolicy"), one("cancellationPolicy"), 1),
            Check("duplicate", experiences().none {
                // duplicate fails when another card has the same non-null description; have is
                // then 0, otherwise 1.
                it["id"] != e["id"] && it["description"] != null && it["description"] == e["description"]
            }, experiences().any {
                it["id"] != e["id"] && it["description"] != null && it["description"] == e["description"]
            }.let { if (it) 0 else 1 }, 1),
        )
    }

    // One rule result: key names the field, while have and need feed the missing list.
    private data class Check(val key: String, val ok: Boolean, val have: Int, val need: Int)

    // The one-character prefix fills out the first group of eight characters. Example: prefix 5
    // after idCounter reached 107 gives 50000000-0000-4000-8000-000000000108.
    private fun uuid(prefix: String): String {
        idCounter++
        return "${prefix}0000000-0000-4000-8000-${idCounter.toString().padStart(12, '0')}"
    }

    companion object {
        /**
         * Serializes any value through toJson and pairs it with the status, 200 by default.
         */
        private fun json(v: Any?, status: Int = 200) = status to v.toJson().toString()
        /**
         * Error replies share one shape: an error code plus a message in the body.
         */
        private fun fail(status: Int, error: String, message: String?) =
            json(mapOf("error" to error, "message" to message), status)
    }
}
