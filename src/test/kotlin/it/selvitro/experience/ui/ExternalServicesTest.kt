/*
 * External services, accounting and counterparts as the Profile section opens them, against the
 * stand-in server (and the demo for its refusal).
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.experience.ComponentActivityRule
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.TestServer
import it.selvitro.experience.composeRule
import it.selvitro.experience.data.Dates
import it.selvitro.experience.data.DemoMode
import it.selvitro.experience.data.ExtForm
import it.selvitro.experience.data.ExtSaveOutcome
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Each test signs in against a fresh graph. Only the last one enters the demo, and it does so
 * partway through.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class ExternalServicesTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val ui = composeRule()

    private val api get() = ExperienceAppGraph.api
    /**
     * The last six digits of nanoTime make the names unique to this run, so each single lookup by
     * name matches only what this test created.
     */
    private val stamp = System.nanoTime().toString().takeLast(6)

    @Before
    fun signedIn() {
        TestServer.graph()
        runBlocking { ExperienceAppGraph.auth.login("operatore@example.com", "kayak-2024") }
    }

    @After
    fun noDemo() = DemoMode.exit()

    /**
     * The account is fetched first because ExternalAccountingSection takes it as an argument. The
     * open button's tag uses the enum name, e.g. ext-open-Services.
     */
    private fun open(sheet: ExtSheet) {
        val account = runBlocking { api.account() }
        ui.setContent { Column { ExternalAccountingSection(account) } }
        ui.onNodeWithTag("ext-open-${sheet.name}").performClick()
    }

    private fun click(tag: String) = ui.onNodeWithTag(tag).performScrollTo().performClick()
    private fun type(tag: String, text: String) = ui.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)
    /**
     * Matching is by substring on the merged tree, with a 10 s limit for server round trips.
     */
    private fun shown(text: String) = ui.waitUntil(10_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun serviceSavedOverCapacityThenCollectedAndDeleted() {
        val guest = "Ospite $stamp"
        open(ExtSheet.Services)
        click("ext-new")
        click("ext-offer")
        // The offer picker lists selectable options. OK confirms the choice.
        ui.onNode(hasText("Kayak alle grotte di Palinuro al mattino") and isSelectable()).performClick()
        ui.onNodeWithText("OK").performClick()
        // "9" is not in hh:mm form, so the format hint shows and save stays disabled.
        type("ext-time", "9")
        type("ext-price", "45")
        type("ext-guest-name", guest)
        ui.onNodeWithText("Scrivi l'ora come 10:00.", substring = true).assertExists()
        ui.onNodeWithTag("ext-save").assertIsNotEnabled()

        // 09:00 ha 8 posti: 9 persone vanno oltre, e si salva solo confermando.
        type("ext-time", "09:00")
        // Nine guests over the eight free places brings up a warning first. Saving goes ahead only
        // after "Salva lo stesso".
        type("ext-guests", "9")
        click("ext-save")
        shown("Vai oltre i posti liberi")
        ui.onNodeWithText("Salva lo stesso").performClick()
        shown(guest)
        // The list is asked for by year-month, so the service is expected in the current month.
        val id = runBlocking { api.extServices(Dates.today().take(7)) }.single { it.guestName == guest }.id

        click("ext-service-$id")
        // Collecting shows a confirmation, and the row label becomes Incassato once the server
        // answers.
        click("ext-collect")
        shown("Saldo già incassato.")
        ui.waitUntil(10_000) {
            ui.onAllNodes(hasTestTag("ext-service-$id") and hasText("Incassato")).fetchSemanticsNodes().isNotEmpty()
        }
        click("ext-delete")
        // Deleting takes a second, confirming tap before the row goes away.
        ui.onNodeWithTag("ext-delete-confirm").performClick()
        ui.waitUntil(10_000) { ui.onAllNodesWithTag("ext-service-$id").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun settlingAColleagueClosesTheirOpenBalance() {
        val name = "Collega $stamp"
        // The setup is done through the API. It creates an external operator, then a service with
        // cost 30 and price 80 for them. The cast fails the test if the save gives any outcome
        // other than Saved.
        val serviceId = runBlocking {
            api.createCounterpart("externalOperator", name, null, null, null)
            val colleague = api.counterparts().single { it.name == name }.id
            val form = ExtForm(offerId = "of-1", time = "16:30", operatorId = colleague, cost = "30", price = "80")
            (api.saveExt(null, form.body()) as ExtSaveOutcome.Saved).service.id
        }
        open(ExtSheet.Accounting)
        // The amount owed to the colleague is the service cost, 30. Settling it must bring the
        // balance to 0.
        shown("$name: da pagare € 30")
        click("ext-settle-operator-$serviceId")
        ui.onNodeWithText("Ho pagato il collega").performClick()
        shown("$name: da pagare € 0")
    }

    @Test
    fun counterpartCreatedThenArchivedAndTheDemoRefusesWrites() {
        val name = "Struttura $stamp"
        open(ExtSheet.Counterparts)
        type("cp-name", name)
        click("cp-create")
        ui.waitUntil(10_000) { runBlocking { api.counterparts() }.any { it.name == name } }
        val id = runBlocking { api.counterparts() }.single { it.name == name }.id
        ui.waitUntil(10_000) { ui.onAllNodesWithTag("cp-$id").fetchSemanticsNodes().isNotEmpty() }
        click("cp-archive-$id")
        ui.waitUntil(10_000) { ui.onAllNodesWithTag("cp-$id").fetchSemanticsNodes().isEmpty() }

        // Demo mode is entered while the sheet stays composed. The same create is then refused
        // with the demo message.
        DemoMode.enter(ApplicationProvider.getApplicationContext())
        type("cp-name", name)
        click("cp-create")
        shown("Nella demo non si salva")
    }
}
