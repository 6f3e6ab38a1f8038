/*
 * Checks that the kit's text field hands each edit to its caller, who keeps the value.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.experience.ComponentActivityRule
import it.selvitro.experience.composeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class KitTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val rule = composeRule()

    @Test
    fun fieldBoxReportsEdits() {
        // seen is a plain variable outside composition, written by the change callback, so the
        // test can read what the field reported.
        var seen = ""
        rule.setContent {
            // The value lives in the caller's remembered state and goes back into FieldBox on each
            // recomposition.
            var text by remember { mutableStateOf("") }
            FieldBox("Email", text, { text = it; seen = it }, testTag = "email")
        }
        // The final report must equal the whole typed string, so each edit builds on the value the
        // caller fed back.
        rule.onNodeWithTag("email").performTextInput("a@b.it")
        assertEquals("a@b.it", seen)
    }
}
