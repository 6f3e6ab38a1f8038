/*
 * The start through MainActivity against the stand-in server: the login on a cold start, the tabs
 * after signing in with the linked-account welcome shown once, a push route opening its tab, an
 * experience's prices screen opened from Today, and leaving the demo from the profile.
 */
package it.selvitro.experience.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.MainActivity
import it.selvitro.experience.TestServer
import it.selvitro.experience.data.DemoMode
import it.selvitro.experience.data.L10n
import it.selvitro.experience.emptyComposeRule
import it.selvitro.experience.push.PushRouter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Each test starts signed out and launches MainActivity itself; tests that need a session log in
 * before launching.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class RootTest {
    @get:Rule
    val ui = emptyComposeRule()

    @Before
    fun signedOut() {
        // The graph is replaced first, so logout clears the session of the graph the test will
        // use.
        TestServer.graph()
        runBlocking { ExperienceAppGraph.auth.logout() }
    }

    /**
     * Clears the translation table and leaves demo mode, which the last test enters.
     */
    @After
    fun italian() {
        L10n.table = emptyMap()
        DemoMode.exit()
    }

    private fun tap(tag: String) = ui.onNodeWithTag(tag).performClick()

    /** Chiude il benvenuto, se c'è. */
    private fun welcomed() {
        ui.waitForIdle()
        if (ui.onAllNodesWithTag("linked-welcome-ok").fetchSemanticsNodes().isNotEmpty()) tap("linked-welcome-ok")
    }

    private fun shows(tag: String) = ui.waitUntil(10_000) { ui.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun coldStartShowsTheLoginAndSigningInReachesTheTabsWelcomingOnce() {
        // First launch has no session, so the login form shows. After sign-in the welcome must
        // appear and, once dismissed, leave Today selected.
        ActivityScenario.launch(MainActivity::class.java).use {
            shows("login-email")
            ui.onNodeWithTag("login-email").performTextReplacement("operatore@example.com")
            ui.onNodeWithTag("login-password").performTextReplacement("kayak-2024")
            ui.onNodeWithTag("login-submit").performClick()
            shows("linked-welcome-ok")
            ui.onNodeWithTag("linked-welcome-ok").performClick()
            ui.onNodeWithTag("tab-today").assertIsSelected()
        }
        // La sessione resta e il benvenuto non torna.
        ActivityScenario.launch(MainActivity::class.java).use {
            shows("tab-today")
            // Waits for idle first, so the absence checked below is not just a welcome that has
            // yet to compose.
            ui.waitForIdle()
            ui.onNodeWithTag("linked-welcome-ok").assertDoesNotExist()
        }
    }

    @Test
    fun aPushRouteOpensItsTab() {
        runBlocking { ExperienceAppGraph.auth.login("operatore@example.com", "kayak-2024") }
        // The screen extra is a push route; launching with it must select the Requests tab.
        val tap = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("screen", "richieste")
        ActivityScenario.launch<MainActivity>(tap).use {
            shows("tab-requests")
            ui.waitForIdle()
            ui.onNodeWithTag("tab-requests").assertIsSelected()
            // The pending route is cleared once applied, so it cannot fire again.
            assertNull(PushRouter.pending.value)
        }
    }

    @Test
    fun todaysExperienceOpensItsPricesWhichRefuseAnInvalidFormAndSendAValidOne() {
        runBlocking { ExperienceAppGraph.auth.login("operatore@example.com", "kayak-2024") }
        ActivityScenario.launch(MainActivity::class.java).use {
            shows("ncc-page")
            welcomed()
            // Le schede nuove di altre prove stanno in cima: si scorre fino a questa.
            ui.waitUntil(10_000) { runCatching { ui.onNodeWithTag("ncc-page").performScrollToNode(hasTestTag("experience-prices-ex-1")) }.isSuccess }
            tap("experience-prices-ex-1")
            // A net of 0 is refused with an error. The value 42 is then accepted, the screen
            // returns to the list, and the server's offer of-1 holds 42.
            ui.onNodeWithTag("prices-shared-net").performTextReplacement("0")
            tap("prices-save")
            shows("prices-error")
            ui.onNodeWithTag("prices-shared-net").performTextReplacement("42")
            tap("prices-save")
            shows("experience-prices-ex-1")
            assertEquals(42.0, runBlocking { ExperienceAppGraph.api.offers() }.first { it.id == "of-1" }.sharedNet)
        }
    }

    @Test
    fun leavingTheDemoFromTheProfileReturnsToTheLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Demo mode needs no credentials; leaving it from the profile must bring back the
            // login form.
            tap("login-demo")
            shows("tab-profile")
            welcomed()
            tap("tab-profile")
            shows("profile-exit-demo")
            tap("profile-exit-demo")
            shows("login-email")
        }
    }
}
