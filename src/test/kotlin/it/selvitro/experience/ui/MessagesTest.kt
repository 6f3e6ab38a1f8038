/*
 * The Messages tab against the stand-in server, on threads of stubs/seed.json that only these
 * tests touch (th-9001…9003): the list with its unread mark and badge, sending, links in a
 * message, a recap answered in the chat, and a push Chat route through MainActivity.
 */
package it.selvitro.experience.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.experience.ComponentActivityRule
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.MainActivity
import it.selvitro.experience.TestServer
import it.selvitro.experience.composeRule
import it.selvitro.experience.data.L10n
import it.selvitro.experience.emptyComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class MessagesTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val ui = composeRule()

    /**
     * badge holds the last unread count MessagesScreen reported; -1 means nothing has been
     * reported yet.
     */
    private var badge = -1

    @Before
    fun signIn() {
        TestServer.graph()
        runBlocking { ExperienceAppGraph.auth.login("operatore@example.com", "kayak-2024") }
    }

    private fun shows(tag: String, unmerged: Boolean = false) = ui.waitUntil(10_000) {
        ui.onAllNodesWithTag(tag, unmerged).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The initial thread id goes in a MutableState: null shows the list, and an id opens that
     * thread directly.
     */
    private fun open(thread: String?) = ui.setContent { MessagesScreen(mutableStateOf(thread)) { badge = it } }

    @Test
    fun openingAThreadClearsItsMarkAndASentMessageShowsInChatAndList() {
        open(null)
        // The unread mark is a child merged into its row, so only the unmerged tree finds it.
        shows("thread-unread-th-9001", unmerged = true)
        ui.onNodeWithTag("thread-th-9001").assertTextContains("A che ora ci vediamo?")
        // The count is taken once the list has loaded. Opening the thread must lower it by exactly
        // one.
        val unread = badge
        ui.onNodeWithTag("thread-th-9001").performClick()
        shows("bubble-m-9001")
        ui.onNodeWithTag("chat-draft").performTextReplacement("Alle 9 al porto")
        ui.onNodeWithTag("chat-send").performClick()
        // Il campo si svuota, poi il messaggio compare nella chat.
        ui.waitUntil(10_000) { ui.onNodeWithTag("chat-draft").fetchSemanticsNode().config[SemanticsProperties.EditableText].text.isEmpty() }
        ui.waitUntil(10_000) { ui.onAllNodesWithText("Alle 9 al porto").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("Indietro").performClick()
        // Nell'elenco resta solo l'anteprima, quando il nuovo caricamento arriva.
        ui.waitUntil(10_000) { ui.onAllNodesWithText("Alle 9 al porto").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithTag("thread-th-9001").assertTextContains("Alle 9 al porto")
        ui.onNodeWithTag("thread-unread-th-9001", useUnmergedTree = true).assertDoesNotExist()
        // Opening and reading the thread lowered the reported unread count by one.
        assertEquals(unread - 1, badge)
    }

    @Test
    fun aLinkInAMessageOpensAViewIntent() {
        open("th-9003")
        shows("bubble-m-9003")
        // The link is exposed as an accessibility custom action labelled with its URL. single
        // requires exactly one link in that text.
        val link = ui.onNodeWithText("https://maps.example.com/palinuro", substring = true).fetchSemanticsNode()
            .config[SemanticsActions.CustomActions].single()
        assertEquals("https://maps.example.com/palinuro", link.label)
        // Running the action must start a VIEW activity for that URL, which the application shadow
        // records as the next started activity.
        link.action()
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(link.label), started.data)
    }

    @Test
    fun aRecapIsAcknowledgedAndAProblemNeedsAValidNote() {
        open("th-9002")
        // Acknowledging changes the recap status to Ricevuto once the server answers.
        shows("recap-ack")
        ui.onNodeWithTag("recap-ack").performClick()
        ui.waitUntil(10_000) { ui.onAllNodesWithTag("recap-status").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithTag("recap-status").assertTextContains("Ricevuto", substring = true)
        ui.onNodeWithTag("recap-problem").performClick()
        shows("recap-note")
        // With the two-letter note, sending stays disabled; the longer sentence enables it.
        ui.onNodeWithTag("recap-note").performTextReplacement("no")
        ui.onNodeWithTag("recap-send").assertIsNotEnabled()
        ui.onNodeWithTag("recap-note").performTextReplacement("Il kayak doppio è rotto")
        ui.onNodeWithTag("recap-send").assertIsEnabled().performClick()
        // After sending, the note field closes, the status shows the reported problem, and the
        // note appears in the chat.
        ui.waitUntil(10_000) { ui.onAllNodesWithTag("recap-note").fetchSemanticsNodes().isEmpty() }
        ui.onNodeWithTag("recap-status").assertTextContains("Problema segnalato", substring = true)
        ui.onNodeWithText("Il kayak doppio è rotto").assertExists()
    }
}

/** A push Chat route through the whole app opens its thread. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class MessagesPushTest {
    @get:Rule
    val ui = emptyComposeRule()

    @Before
    fun signIn() {
        TestServer.graph()
        runBlocking { ExperienceAppGraph.auth.login("operatore@example.com", "kayak-2024") }
    }

    @After
    fun italian() {
        // L10n.table is global, so it is emptied after the full-app run to keep later tests on the
        // Italian keys.
        L10n.table = emptyMap()
    }

    @Test
    fun aPushChatRouteOpensTheThread() {
        // The extras use the same routing keys as a notification tap, screen and threadId.
        val tap = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("screen", "chat").putExtra("threadId", "th-9003")
        // use closes the scenario, and with it the activity, when the block ends.
        ActivityScenario.launch<MainActivity>(tap).use {
            ui.waitUntil(10_000) { ui.onAllNodesWithTag("bubble-m-9003").fetchSemanticsNodes().isNotEmpty() }
            // Una conversazione chiusa non ha il compositore.
            ui.onNodeWithTag("chat-closed").assertExists()
            ui.onNodeWithTag("chat-draft").assertDoesNotExist()
        }
    }
}
