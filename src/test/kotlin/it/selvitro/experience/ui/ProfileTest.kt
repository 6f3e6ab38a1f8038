/*
 * The profile against the stand-in server: it shows the account, saves the direct-sale threshold,
 * and deletes the account, which signs out.
 */
package it.selvitro.experience.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.core.auth.AuthState
import it.selvitro.experience.ComponentActivityRule
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.TestServer
import it.selvitro.experience.composeRule
import it.selvitro.experience.data.Account
import it.selvitro.experience.data.DemoMode
import it.selvitro.experience.data.DirectSaleStore
import it.selvitro.experience.data.DirectSettings
import it.selvitro.experience.data.OnboardingAccount
import it.selvitro.experience.data.OnboardingCompany
import it.selvitro.experience.data.OnboardingPayload
import it.selvitro.experience.data.OnboardingZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Composes ProfileScreen on a bare activity rather than launching MainActivity, so each test signs
 * in through the app graph first.
 */
@RunWith(AndroidJUnit4::class)
class ProfileTest {
    /**
     * Order 0 makes this the outer rule, so the activity exists before the compose rule at order 1
     * starts.
     */
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val ui = composeRule()

    private val api get() = ExperienceAppGraph.api
    private val auth get() = ExperienceAppGraph.auth

    @Before
    fun graph() = TestServer.graph()

    @After
    fun noDemo() = DemoMode.exit()

    /**
     * A rejected login surfaces as whatever auth.login throws, and the deletion test relies on
     * that.
     */
    private fun signIn(email: String = "operatore@example.com", password: String = "kayak-2024") =
        runBlocking { auth.login(email, password) }

    private fun shows(tag: String) = ui.waitUntil(10_000) { ui.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Fetches the account through the API, so it must follow signIn; it is returned so tests can
     * compare the screen with it.
     */
    private fun profile(): Account {
        val account = runBlocking { api.account() }
        ui.setContent { ProfileScreen(account) }
        return account
    }

    @Test
    @Config(qualifiers = "w480dp-h1600dp")
    fun showsTheAccountAndSavesTheThresholdWithDirectSaleOn() {
        signIn()
        // Direct sale is switched on and DirectSaleStore reloaded before the screen is composed.
        runBlocking { api.setDirectBooking(true); DirectSaleStore.load(api) }
        val account = profile()
        ui.onNodeWithText(account.email!!).assertExists()
        shows("direct-threshold")
        ui.onNodeWithTag("direct-threshold").performClick()
        ui.onNodeWithText("72 ore").performClick()
        ui.onNodeWithText("OK").performClick()
        // Waiting for the saved message means the save request has finished before settings are
        // read back.
        ui.waitUntil(10_000) { ui.onAllNodesWithText("Soglia salvata.").fetchSemanticsNodes().isNotEmpty() }
        // Checks the server, not just the UI: the 72-hour choice must be stored as autoAcceptHours
        // 72.
        assertEquals(72, runBlocking { api.settings() }.autoAcceptHours)
    }

    // Largo 320dp: su uno schermo più largo Robolectric misura la finestra di un dialogo due volte
    // a ogni frame, alla larghezza del dialogo e a quella dello schermo, e il campo di testo dentro
    // cambia a ogni misura, così Compose non è mai inattivo. Sul telefono la finestra prende la
    // larghezza misurata.
    @Test
    @Config(qualifiers = "w320dp-h1600dp")
    fun deletingTheAccountNeedsThePasswordAndSignsOut() {
        val email = "cancella-${System.nanoTime()}@example.com"
        runBlocking {
            api.onboard(OnboardingPayload(
                OnboardingAccount(email, "segreta-123", "Ada", "Rossi", null),
                OnboardingCompany("Gite Ada", "IT0123", null, null, null, null),
                listOf("kayak"), OnboardingZone("IT", "Bari"), DirectSettings(48, false), null, true,
            ))
        }
        signIn(email, "segreta-123")
        profile()
        // The delete control lies inside the scrolling ncc-page and must be brought into view
        // before it can be clicked.
        ui.onNodeWithTag("ncc-page").performScrollToNode(hasTestTag("account-delete"))
        ui.onNodeWithTag("account-delete").performClick()
        // The final confirmation stays disabled until a password is typed.
        ui.onNodeWithText("Sì, elimina definitivamente").assertIsNotEnabled()
        ui.onNodeWithText("Password").performTextReplacement("segreta-123")
        ui.onNodeWithText("Sì, elimina definitivamente").performClick()
        ui.waitUntil(10_000) { auth.state.value == AuthState.LoggedOut }
        // Logging in again must fail, which shows the account is gone on the server; runCatching
        // turns the thrown error into isSuccess false.
        assertFalse(runCatching { signIn(email, "segreta-123") }.isSuccess)
    }
}
