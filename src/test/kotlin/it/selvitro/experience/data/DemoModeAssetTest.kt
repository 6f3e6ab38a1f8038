/*
 * Demo mode started from the bundled seed: the backend that DemoMode.enter(context) builds from
 * assets/demo/demo-data.json answers with data that decodes into the app's models, dated from now.
 */
package it.selvitro.experience.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import it.selvitro.core.model.bkJson
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoModeAssetTest {
    /**
     * Robolectric's application context; its assets hold the demo image that is opened below.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun exit() = DemoMode.exit()

    /** Corpo di una risposta riuscita del backend demo. */
    private fun get(path: String, query: Map<String, String> = emptyMap(), method: String = "GET", body: JsonElement? = null): String {
        // backend is dereferenced with !!, so get only works after DemoMode.enter has run; handle
        // answers with a status and text pair.
        val (status, text) = DemoMode.backend!!.handle(path, method, query, body)
        // The message names the path, status and body, so a failing call shows what the backend
        // answered; 200..299 is inclusive.
        assertTrue("$path → $status $text", status in 200..299)
        return text
    }

    /**
     * Reads one named member of a JSON object reply and decodes it into T; getValue throws when
     * the key is absent, which fails the test.
     */
    private inline fun <reified T> field(text: String, key: String): T =
        bkJson.decodeFromJsonElement(bkJson.parseToJsonElement(text).jsonObject.getValue(key))

    @Test
    fun seedServesEveryJobDatedFromNow() {
        DemoMode.enter(context)
        assertTrue(DemoMode.isActive())
        // Taken after enter, so every open request's respondBy must fall after a moment later than
        // the one at which the seed was loaded.
        val now = Instant.now()

        val account = bkJson.decodeFromString<Account>(get("account"))
        assertEquals(AccountState.Active, account.state)
        // The seed must hold both published and draft experiences, and no experience with any
        // other status.
        assertEquals(setOf("published", "draft"), account.experiences.map { it.status }.toSet())
        assertTrue(account.experiences.any { it.liveEditable == true && it.isOnline })
        assertTrue(account.experiences.all { it.completeness != null })
        // @img:NAME diventa l'URL di un'immagine che esiste davvero negli asset.
        val image = account.experiences.first().images.first()
        assertEquals("file:///android_asset/demo/demo-kayak.png", image)
        // Dropping the URL prefix leaves the path inside assets; reading one byte proves the file
        // exists and is not empty.
        context.assets.open(image.removePrefix("file:///android_asset/")).use { assertTrue(it.read() >= 0) }

        val requests = field<List<ExperienceRequest>>(get("requests"), "requests")
        // instant returns a nullable value, so an open request whose respondBy cannot be read
        // fails the test through !!.
        assertTrue(requests.filter { it.state == RequestState.Open }.all { RequestsLogic.instant(it.respondBy)!! > now })
        assertTrue(requests.any { it.state == RequestState.AwaitingDeposit })
        // first throws if the seed has no confirmed request with its deposit paid.
        val paid = requests.first { it.state == RequestState.Confirmed && it.depositPaid }
        // The detail reply wraps the sheet under "booking", and a paid booking must carry a
        // voucher.
        assertNotNull(bkJson.decodeFromJsonElement<BookingSheet>(bkJson.parseToJsonElement(get("requests/${paid.id}")).jsonObject.getValue("booking")).voucher)

        val offers = field<List<Offer>>(get("offers"), "offers")
        assertTrue(offers.any { it.sharedEnabled } && offers.any { it.privateEnabled && !it.sharedEnabled })
        // The seed needs a shared departure that is still awaiting and has fewer paid guests than
        // its minimum.
        assertTrue(field<List<SharedDeparture>>(get("departures"), "departures").any { it.awaiting && it.paid < it.min })
        assertTrue(field<List<Closure>>(get("closures"), "closures").isNotEmpty())
        assertTrue(field<List<Resource>>(get("resources"), "resources").isNotEmpty())
        // Decoding without an exception is the whole check for settings.
        bkJson.decodeFromString<DirectSettings>(get("settings"))

        // Il calendario parte da oggi e mostra la prenotazione pagata nel suo giorno.
        val days = field<List<CalendarDay>>(get("calendar"), "days")
        assertEquals(31, days.size)
        assertTrue(days.first { it.date == paid.date }.offers.any { o -> o.bookings.any { it.id == paid.id } })
        // Chiudere quel giorno segnala la prenotazione già pagata.
        val closure = bkJson.decodeFromString<ClosureResult>(get("closures", method = "POST", body = JsonObject(mapOf(
            "offerId" to JsonPrimitive(paid.offerId), "from" to JsonPrimitive(paid.date), "to" to JsonPrimitive(paid.date)))))
        // The closure spans only the paid booking's date for its own offer, so its refCode must be
        // the single conflict.
        assertEquals(listOf(paid.refCode), closure.conflicts.map { it.ref })

        val threads = field<List<ChatThread>>(get("chat"), "threads")
        assertEquals(setOf("customer_operator", "admin_operator"), threads.map { it.kind }.toSet())
        val chats = threads.map { bkJson.decodeFromString<ChatDetail>(get("chat/${it.id}")) }
        assertNotNull(chats.first { it.booking != null }.messages.firstOrNull())
        // At least one message across all threads must carry a decoded recap.
        assertNotNull(chats.flatMap { it.messages }.firstNotNullOfOrNull { it.recap })
    }
}
