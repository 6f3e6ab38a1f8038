/*
 * The Requests tab through MainActivity against the stand-in server: answering requests, the
 * booking sheet of a confirmed one with its voucher, and the gare (a push opening a sheet, the cap,
 * the list net landing in "Le mie gare", a decline). Uses rq-2…rq-4 and gj-2, gj-3 of the seed.
 */
package it.selvitro.experience.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.MainActivity
import it.selvitro.experience.TestServer
import it.selvitro.experience.data.L10n
import it.selvitro.experience.data.RequestState
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import it.selvitro.experience.emptyComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Launches MainActivity through ActivityScenario, and emptyComposeRule finds nodes in whichever
 * activity is running. The tests change the shared server's seeded requests and gare, so each test
 * works on its own ids.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class RequestsTest {
    @get:Rule
    val ui = emptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val api get() = ExperienceAppGraph.api

    /**
     * TestServer.graph() runs before login so that the session belongs to the fresh graph. The
     * welcome flag is keyed by email, and commit() writes it before returning, ahead of the
     * activity reading it.
     */
    @Before
    fun signedIn() {
        TestServer.graph()
        runBlocking { ExperienceAppGraph.auth.login("operatore@example.com", "kayak-2024") }
        // Il benvenuto dell'account collegato è già stato visto.
        context.getSharedPreferences("exp.prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("exp.linkedSeen.operatore@example.com", true).commit()
    }

    /**
     * Clears any translation table a test has set, so the next test starts from the same L10n
     * state.
     */
    @After
    fun italian() {
        L10n.table = emptyMap()
    }

    private fun shows(tag: String) = ui.waitUntil(10_000) { ui.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(tag: String) = ui.waitUntil(10_000) { ui.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty() }
    private fun tap(tag: String) = ui.onNodeWithTag(tag).performClick()
    private fun toast(): SemanticsNodeInteraction = ui.onNodeWithTag("bk-toast")
    /**
     * performScrollToNode throws while the tagged node is not yet in the list; runCatching turns
     * that into false, so waitUntil retries for up to 10 seconds.
     */
    private fun scrollTo(tag: String) = ui.waitUntil(10_000) {
        runCatching { ui.onNodeWithTag("ncc-page").performScrollToNode(hasTestTag(tag)) }.isSuccess
    }

    /** Apre l'app sulla scheda Richieste, o con un'intent di push. */
    private fun requests(intent: Intent? = null, block: () -> Unit) =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)).use {
            // Without an intent the app opens on its own start tab, so the test waits for the tab
            // bar and picks Requests; with a push intent, the intent alone decides where the app
            // lands. use closes the scenario even when the block fails.
            if (intent == null) { shows("tab-requests"); tap("tab-requests") }
            block()
        }

    @Test
    fun acceptingMovesToAwaitingAndDecliningSendsTheMessage() = requests {
        scrollTo("request-accept-rq-3")
        tap("request-accept-rq-3")
        // Accepting removes rq-3 from the open list, and the awaiting filter must then contain it.
        gone("request-rq-3")
        tap("filter-awaiting")
        scrollTo("request-rq-3")

        tap("filter-open")
        scrollTo("request-decline-rq-4")
        // The message is typed before declining, and the server check below confirms it was stored
        // as hostResponse.
        ui.onNodeWithTag("request-message-rq-4").performTextReplacement("Siamo al completo quel giorno.")
        tap("request-decline-rq-4")
        gone("request-rq-4")
        val declined = runBlocking { api.requests() }.single { it.id == "rq-4" }
        assertEquals(RequestState.Declined, declined.state)
        assertEquals("Siamo al completo quel giorno.", declined.hostResponse)
    }

    @Test
    fun theSheetOfAConfirmedRequestShowsContactsAndResendsTheVoucher() = requests {
        shows("filter-confirmed")
        tap("filter-confirmed")
        scrollTo("request-open-rq-2")
        tap("request-open-rq-2")
        shows("sheet-voucher-resend")
        // Each text is matched inside its own section, so the same text elsewhere on the sheet
        // cannot satisfy the check.
        ui.onNode(hasText("+44 7700 900000") and hasAnyAncestor(hasTestTag("sheet-call"))).assertExists()
        ui.onNode(hasText("tom@example.com") and hasAnyAncestor(hasTestTag("sheet-email"))).assertExists()
        tap("sheet-voucher-resend")
        shows("bk-toast")
        toast().assertTextContains(t("Voucher reinviato al cliente."))
        // tf with an empty argument gives the fixed start of the status line; substring matching
        // then accepts it whatever date follows.
        val sent = hasTestTag("sheet-voucher-status") and hasText(tf("Voucher inviato il %@", ""), substring = true)
        ui.waitUntil(10_000) { ui.onAllNodes(sent).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aGaraPushOpensItsSheetWhereTheCapHoldsAndTheListNetLandsInMine() {
        // A push intent with a type and a jobId opens that gara's sheet straight away, so
        // requests() skips the tab tap.
        val push = Intent(context, MainActivity::class.java).putExtra("type", "gara").putExtra("jobId", "gj-2")
        requests(push) {
            shows("gara-accept-list")
            ui.onNodeWithTag("gara-list-net").assertTextContains("100", substring = true)
            tap("gara-change")
            // A net of 180 exceeds the gara's cap: the warning appears and sending is blocked.
            ui.onNodeWithTag("gara-net").performTextReplacement("180")
            shows("gara-over-cap")
            ui.onNodeWithTag("gara-send").assertIsNotEnabled()

            ui.onNodeWithText(t("Torna al listino")).performClick()
            tap("gara-accept-list")
            gone("gara-accept-list")
            // The offer is read back from the server: accepting at list price must record net 100,
            // move the job into mine and take it off the open list.
            val mine = runBlocking { api.gare() }.mine.single { it.jobId == "gj-2" }
            assertEquals(100.0, mine.net, 0.0)
            shows("my-gara-${mine.offerId}")
            ui.onNodeWithTag("gara-gj-2").assertDoesNotExist()
        }
    }

    @Test
    fun aDeclinedGaraLeavesTheList() = requests {
        shows("filter-gare")
        tap("filter-gare")
        scrollTo("gara-gj-3")
        // Every gara card has its own gara-decline button, so the click is scoped to the gj-3
        // card.
        ui.onNode(hasTestTag("gara-decline") and hasAnyAncestor(hasTestTag("gara-gj-3"))).performClick()
        shows("gara-decline-confirm")
        tap("gara-decline-confirm")
        gone("gara-gj-3")
        shows("bk-toast")
    }
}
