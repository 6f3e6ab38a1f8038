/*
 * The Today tab against the stand-in server: a departure below its minimum goes ahead, the
 * direct-sale reminder stays hidden once dismissed, an experience shows the nets of its offer.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.experience.ComponentActivityRule
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.TestServer
import it.selvitro.experience.composeRule
import it.selvitro.experience.data.Account
import it.selvitro.experience.data.OfferText
import it.selvitro.experience.data.ReviewRules
import it.selvitro.experience.data.tf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Composes TodayScreen straight onto a bare activity; the price callback is the only exit from the
 * screen checked here.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class TodayTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val ui = composeRule()

    /**
     * Direct sale is switched off before every test, whatever other tests set on the shared
     * server.
     */
    @Before
    fun signedIn() {
        TestServer.graph()
        runBlocking {
            ExperienceAppGraph.auth.login("operatore@example.com", "kayak-2024")
            ExperienceAppGraph.api.setDirectBooking(false)
        }
    }

    // Largo: la prima prova di una JVM su una macchina carica è lenta.
    private fun shows(tag: String) = ui.waitUntil(30_000) { ui.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The default account is null and the default callback ignores taps; the wrapper hands the
     * callback the ids of the experience and the offer.
     */
    private fun today(account: Account? = null, onPrices: (String, String) -> Unit = { _, _ -> }) =
        ui.setContent { TodayScreen(account) { e, o -> onPrices(e.id, o.id) } }

    @Test
    fun aDepartureBelowItsMinimumGoesAhead() {
        today()
        shows("departure-go-dp-today")
        // performScrollTo runs first, since the button may lie below the visible area; the server
        // must then report the departure's state as go.
        ui.onNodeWithTag("departure-go-dp-today").performScrollTo().performClick()
        shows("departure-outcome")
        assertEquals("go", runBlocking { ExperienceAppGraph.api.departures() }.first { it.id == "dp-today" }.state)
    }

    @Test
    fun theReminderStaysHiddenOnceDismissed() {
        // open removes TodayScreen from composition and puts it back, which discards its
        // remembered state. The reminder must still stay hidden, so the dismissal is kept outside
        // the composable.
        var open by mutableStateOf(true)
        ui.setContent { if (open) TodayScreen(null) { _, _ -> } }
        shows("direct-reminder")
        ui.onNodeWithTag("direct-reminder-close").performClick()
        ui.onNodeWithTag("direct-reminder").assertDoesNotExist()
        open = false
        // Each waitForIdle lets the preceding change recompose before the next one.
        ui.waitForIdle()
        open = true
        shows("ncc-page")
        ui.waitForIdle()
        ui.onNodeWithTag("direct-reminder").assertDoesNotExist()
    }

    @Test
    fun anExperienceShowsItsNetsAndWhatItMisses() {
        // Expected texts are built from server data with OfferText.nets and
        // ReviewRules.missingLine, so the checks follow those helpers rather than fixed strings.
        val account = runBlocking { ExperienceAppGraph.api.account() }
        val offer = runBlocking { ExperienceAppGraph.api.offers() }.first { it.experienceId == "ex-1" }
        var opened = ""
        today(account) { e, o -> opened = "$e/$o" }
        // Le schede nuove di altre prove stanno in cima: si scorre fino a questa.
        ui.waitUntil(30_000) { runCatching { ui.onNodeWithTag("ncc-page").performScrollToNode(hasTestTag("experience-nets-ex-1")) }.isSuccess }
        ui.onNodeWithTag("experience-nets-ex-1").assertTextEquals(OfferText.nets(offer))
        // ex-1 must carry completeness data; !! fails the test otherwise.
        val missing = account.experiences.first { it.id == "ex-1" }.completeness!!.missing
        ui.onNodeWithTag("experience-missing-ex-1").assertTextEquals(tf("Da completare: %@", ReviewRules.missingLine(missing)))
        ui.onNodeWithTag("experience-prices-ex-1").performScrollTo().performClick()
        // The callback must have received ex-1 and the offer's id.
        assertEquals("ex-1/" + offer.id, opened)
    }
}
