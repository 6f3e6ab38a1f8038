/*
 * The Calendar tab in the demo (a fresh backend for each test): the month grid from its Monday with
 * a dot for bookings, closing a period with a paid booking and reopening it, the schedule's check
 * and save, and a resource created and switched off.
 */
package it.selvitro.experience.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.experience.ComponentActivityRule
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.TestServer
import it.selvitro.experience.composeRule
import it.selvitro.experience.data.CalendarLogic
import it.selvitro.experience.data.Dates
import it.selvitro.experience.data.DemoMode
import it.selvitro.experience.data.ScheduleLogic
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The tall screen qualifier gives the calendar and its sheets a 480 by 1600 dp window. Every test
 * runs on fresh demo data.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class CalendarTest {
    /**
     * Order 0 makes the activity rule the outer one, so the activity exists before the compose
     * rule at order 1 uses it.
     */
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val ui = composeRule()

    private val api get() = ExperienceAppGraph.api
    /**
     * today is an ISO date string. Its first seven characters, the year-month, are what
     * CalendarLogic.gridDays and mondayOf take.
     */
    private val today = Dates.today()
    // Le due offerte della demo: la prima condivisa, la seconda con una prenotazione pagata a @day6.
    private val first = "20000000-0000-4000-8000-000000000001"
    private val second = "20000000-0000-4000-8000-000000000002"

    @Before
    fun demo() {
        TestServer.graph()
        DemoMode.enter(ApplicationProvider.getApplicationContext())
        ui.setContent { CalendarScreen() }
        shows("cal-day-$today")
    }

    @After
    fun noDemo() = DemoMode.exit()

    /**
     * The true argument searches the unmerged tree, so tags on children merged into a cell are
     * found. The first wait allows 30 s; gone allows 10 s.
     */
    private fun shows(tag: String) =
        ui.waitUntil(30_000) { ui.onAllNodesWithTag(tag, true).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(tag: String) =
        ui.waitUntil(10_000) { ui.onAllNodesWithTag(tag, true).fetchSemanticsNodes().isEmpty() }
    /**
     * performScrollTo brings the node into view inside its scrolling container before the click or
     * the text replacement.
     */
    private fun click(tag: String) = ui.onNodeWithTag(tag).performScrollTo().performClick()
    private fun type(tag: String, text: String) = ui.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

    /** Sceglie [date], passando al mese dopo se la griglia di questo non lo mostra. */
    private fun choose(date: String) {
        // The grid also shows neighbouring days of the next month, so a date near month end may
        // already be there. Otherwise the calendar moves forward exactly one month, which is
        // enough for dates only days ahead.
        if (date !in CalendarLogic.gridDays(today.take(7))) ui.onNodeWithTag("cal-next").performClick()
        shows("cal-day-$date")
        click("cal-day-$date")
    }

    private fun mondayOf(month: String) =
        LocalDate.parse("$month-01").with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()

    @Test
    fun theGridStartsOnItsMondayAndMarksADayWithBookings() {
        ui.onNodeWithTag("cal-week-0").onChildAt(0).assert(hasTestTag("cal-day-" + mondayOf(today.take(7))))
        val tomorrow = Dates.adding(1, today)
        // Dot tags join a kind and a date. The demo has bookings tomorrow and an open day two days
        // ahead.
        shows("cal-dot-Bookings-$tomorrow")
        shows("cal-dot-Open-" + Dates.adding(2, today))
        click("cal-day-$tomorrow")
        // hasAnyAncestor ties the paid-deposit text to that booking's card, so text elsewhere on
        // screen cannot satisfy the check.
        ui.onNode(hasAnyAncestor(hasTestTag("cal-booking-30000000-0000-4000-8000-000000000004")) and hasText("Acconto pagato", substring = true))
            .assertExists()

        val next = Dates.addingMonths(1, "$today").take(7)
        ui.onNodeWithTag("cal-next").performClick()
        ui.onNodeWithTag("cal-month").assertTextEquals(Dates.month("$next-01"))
        // Cells run from index 0 to 41 after the grid's Monday, so the 42nd cell proves six full
        // weeks of seven days.
        shows("cal-day-" + Dates.adding(41, mondayOf(next)))
        ui.onNodeWithTag("cal-week-0").onChildAt(0).assert(hasTestTag("cal-day-" + mondayOf(next)))
    }

    @Test
    fun aDaysAddServiceOpensTheExternalEditorOnThatDay() {
        val day = Dates.adding(2, today)
        choose(day)
        click("cal-add-service")
        // assertTextEquals checks the field's label and its value, the chosen day, together.
        ui.onNodeWithTag("ext-date").assertTextEquals(t("Data"), day)
    }

    @Test
    fun closingAPeriodWithAPaidBookingReportsItAndReopeningClearsIt() {
        val day = Dates.adding(6, today)
        choose(day)
        shows("cal-offer-$second")
        // Checking that the marker is absent first shows that the later marker comes from this
        // closing.
        ui.onNodeWithTag("cal-closed-$second").assertDoesNotExist()
        click("cal-close")
        click("chip-$second")
        click("close-save")
        ui.waitUntil(10_000) {
            ui.onAllNodes(hasTestTag("bk-toast") and hasText("BK-6M1R", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        shows("cal-closed-$second")

        // The reopen button is tagged with the closure id, which only the API returns. single
        // fails if more than one closure matches this offer and day.
        val closure = runBlocking { api.closures() }.single { it.offerId == second && it.from == day }
        click("cal-reopen-" + closure.id)
        gone("cal-closed-$second")
        gone("cal-closure-" + closure.id)
    }

    @Test
    fun aBadTimeIsRefusedAndAGoodOneChangesTheSlots() {
        click("cal-schedule-$first")
        // 25:00 is out of range, and the error names the day through Dates.dayName(1), the same
        // index as the field tag.
        type("schedule-day-1", "25:00")
        click("schedule-save")
        ui.onNodeWithTag("schedule-error").assertTextEquals(tf("Orario non valido: %@", Dates.dayName(1)))

        type("schedule-day-1", "07:15")
        click("schedule-save")
        // A successful save closes the sheet, so waiting for its button to go marks the end of the
        // save.
        gone("schedule-save")
        val monday = mondayOf(today.take(7))
        click("cal-day-$monday")
        shows("cal-slot-$first-07:15")
        // The old 09:30 slot is gone, so the new time replaced it rather than being added.
        ui.onNodeWithTag("cal-slot-$first-09:30").assertDoesNotExist()
        val weekly = runBlocking { api.offers() }.single { it.id == first }.weeklyTimes.orEmpty()
        // The summary must match ScheduleLogic.summary over the times the server now stores;
        // orEmpty covers a null list.
        ui.onNodeWithTag("cal-summary-$first", true).assertTextEquals(ScheduleLogic.summary(weekly))
    }

    @Test
    fun aResourceIsCreatedThenSwitchedOff() {
        click("cal-resources")
        type("resource-name", "Gommone")
        click("resource-add")
        // The wait is on the API, because the new row's tag needs the id the server assigns.
        ui.waitUntil(10_000) { runBlocking { api.resources() }.any { it.name == "Gommone" } }
        val id = runBlocking { api.resources() }.single { it.name == "Gommone" }.id
        shows("resource-$id")
        click("resource-$id")
        // Tapping the row switches the resource off. The test checks both the toggle state on
        // screen and active on the server.
        ui.waitUntil(10_000) { ui.onAllNodes(hasTestTag("resource-$id") and isOff()).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(runBlocking { api.resources() }.single { it.id == id }.active)
    }
}
