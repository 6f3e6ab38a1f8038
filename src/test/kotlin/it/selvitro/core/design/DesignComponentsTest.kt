/*
 * Checks the jobs that rest on the design components: a toast shows and goes away (by tap and by
 * itself), a disabled or loading button takes no tap, and pulling a page down runs its refresh.
 */
package it.selvitro.core.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccPage
import it.selvitro.experience.ComponentActivityRule
import it.selvitro.experience.composeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The activity rule has order 0 and the Compose rule order 1, so ComponentActivity is already
 * registered when the Compose rule launches it.
 */
@RunWith(AndroidJUnit4::class)
class DesignComponentsTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val rule = composeRule()

    @Test
    fun toastShowsThenGoesByItselfAndByTap() {
        // The toast is held in Compose state, so the assignments below recompose BkToast; its
        // dismiss callback sets the value to null.
        var toast by mutableStateOf<BkToastData?>(BkToastData("Salvato", BkChipTone.Ok))
        rule.setContent { BkToast(toast, { toast = null }) }

        rule.onNodeWithText("Salvato").assertExists()
        // The test clock moves 5,000 ms ahead and the toast must then be gone, so it dismisses
        // itself within that time without a tap.
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithText("Salvato").assertDoesNotExist()

        // A new toast with the default tone; tapping it must call the dismiss callback, which
        // removes it.
        toast = BkToastData("Di nuovo")
        rule.onNodeWithText("Di nuovo").performClick()
        rule.onNodeWithText("Di nuovo").assertDoesNotExist()
    }

    @Test
    fun disabledOrLoadingButtonTakesNoTap() {
        var taps = 0
        rule.setContent {
            NccButton("Spento", enabled = false) { taps++ }
            NccButton("Attendi", loading = true) { taps++ }
        }
        // The click is still sent after checking that the button is disabled, to show that the
        // lambda does not run.
        rule.onNodeWithText("Spento").assertIsNotEnabled().performClick()
        // For the loading button only the tap count is checked, not its enabled state.
        rule.onNodeWithText("Attendi").performClick()
        assertEquals(0, taps)
    }

    @Test
    fun pullingThePageDownRefreshes() {
        var refreshed = 0
        rule.setContent {
            NccPage(header = { Text("Profilo") }, onRefresh = { refreshed++ }) {
                item { Text("Riga") }
            }
        }
        // The swipe is sent to the node tagged "ncc-page"; waitForIdle lets the refresh run before
        // the count is read, and exactly one refresh is expected.
        rule.onNodeWithTag("ncc-page").performTouchInput { swipeDown() }
        rule.waitForIdle()
        assertEquals(1, refreshed)
    }
}
