/*
 * The login and the onboarding as LoginScreen joins them, against the stand-in server.
 */
package it.selvitro.experience.ui

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.core.auth.AuthState
import it.selvitro.experience.ComponentActivityRule
import it.selvitro.experience.DebugScreen
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.TestServer
import it.selvitro.experience.composeRule
import it.selvitro.experience.data.DemoMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Each test starts signed out on a fresh graph, with LoginScreen as the only content.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class LoginOnboardingTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val ui = composeRule()

    @Before
    fun signedOut() {
        TestServer.graph()
        runBlocking { ExperienceAppGraph.auth.logout() }
        DebugScreen.value = null
        ui.setContent { LoginScreen() }
    }

    @After
    fun noDemo() = DemoMode.exit()

    private fun click(tag: String) = ui.onNodeWithTag(tag).performClick()
    private fun type(tag: String, text: String) = ui.onNodeWithTag(tag).performTextReplacement(text)
    private fun until(check: () -> Boolean) = ui.waitUntil(10_000, check)
    /**
     * Sign-in finishes asynchronously, so success means waiting up to 10 s for the LoggedIn state.
     */
    private fun signedIn() = until { ExperienceAppGraph.auth.state.value == AuthState.LoggedIn }

    @Test
    fun loginShowsTheUsersMessagesEntersTheDemoAndSignsIn() {
        // With the email field empty, the forgot-password button only shows the instruction in
        // login-error.
        click("login-forgot")
        ui.onNodeWithTag("login-error").assertTextEquals("Scrivi la tua email, poi tocca di nuovo «Password dimenticata?».")
        // The demo button switches DemoMode on. It is left at once so the rest of the test uses
        // the server.
        click("login-demo")
        assertTrue(DemoMode.active.value)
        DemoMode.exit()

        type("login-email", "operatore@example.com")
        type("login-password", "sbagliata")
        click("login-submit")
        // The wrong-password message comes after a server round trip, so the test waits for it
        // before checking where it is shown.
        until { ui.onAllNodesWithText("Email o password non validi.").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithTag("login-error").assertTextEquals("Email o password non validi.")
        type("login-password", "kayak-2024")
        click("login-submit")
        signedIn()
    }

    @Test
    fun onboardingRefusesAStepWithProblemsThenSendsAndSignsIn() {
        click("login-signup")
        // Next on the empty first step must show the problems list instead of moving on.
        click("onboarding-next")
        ui.onNodeWithTag("problems").assertExists()
        type("onb-first", "Anna")
        type("onb-last", "Bianchi")
        type("onb-business", "Kayak Amalfi")
        type("onb-vat", "IT01234567890")
        // nanoTime makes each run sign up a new email address, so an earlier run's account cannot
        // clash with this one.
        type("onb-email", "anna${System.nanoTime()}@example.com")
        type("onb-password", "segreta-2024")
        click("onboarding-next")
        // Each remaining step needs one input before Next: a category, a zone, an experience, and
        // finally the terms.
        click("onb-cat-kayak")
        click("onboarding-next")
        type("onb-zone", "Costiera Amalfitana")
        click("onboarding-next")
        click("onb-add-experience")
        click("onboarding-next")
        click("onb-terms")
        ui.onNodeWithText("Invia in verifica").performClick()
        signedIn()
        // Il nuovo utente vede il proprio account, senza le schede di un altro operatore.
        val account = runBlocking { ExperienceAppGraph.api.account() }
        // The new account holds the business name and its only zone from the form. It has no
        // experiences, even though one was added during onboarding.
        assertEquals("Kayak Amalfi" to "Costiera Amalfitana", account.businessName to account.zones.single())
        assertTrue(account.experiences.isEmpty())
    }
}
