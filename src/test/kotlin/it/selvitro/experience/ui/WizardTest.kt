/*
 * The experience editor against the stand-in server: a new experience is refused while it has
 * problems and created once complete; a live card sends only its changes and refuses one that
 * breaks a passing check; picked photos are uploaded, deduplicated and reordered; the draft outlives
 * the editor until it is left. Through MainActivity: Today opens the editor over the tabs, and it
 * stays open with its draft when the activity is recreated.
 */
package it.selvitro.experience.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.experience.ComponentActivityRule
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.MainActivity
import it.selvitro.experience.TestServer
import it.selvitro.experience.composeRule
import it.selvitro.experience.data.Account
import it.selvitro.experience.data.L10n
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import it.selvitro.experience.emptyComposeRule
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Composes ExperienceWizard with a remembered EditorSession over a bare activity, with a fake
 * result registry in place of the system photo picker.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class WizardTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val ui = composeRule()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val api get() = ExperienceAppGraph.api
    /**
     * Set during composition, so it holds the session of the wizard currently shown; reading it
     * before the first composition throws.
     */
    private lateinit var s: EditorSession
    /**
     * Passed to the wizard as state. The creation test waits for it to list the new experience, so
     * the wizard writes the refreshed account back here.
     */
    private val account = mutableStateOf<Account?>(null)
    /**
     * Toggled to take the wizard out of composition and bring it back, as the draft test does.
     */
    private var shown by mutableStateOf(true)

    // Il selettore di sistema risponde subito con queste foto.
    private var picked = emptyList<Uri>()
    /**
     * Provided through LocalActivityResultRegistryOwner, this registry serves every launcher in
     * the wizard. onLaunch dispatches picked as the result, passed to the contract's output type
     * unchecked.
     */
    private val picker = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked)
            }
        }
    }

    @Before
    fun signedIn() {
        // The graph, the login and the account fetch all happen before setContent, so the wizard
        // starts with a signed-in account.
        TestServer.graph()
        runBlocking { ExperienceAppGraph.auth.login("operatore@example.com", "kayak-2024") }
        account.value = runBlocking { api.account() }
        ui.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                if (shown) {
                    s = rememberEditorSession()
                    ExperienceWizard(s, account)
                }
            }
        }
    }

    /**
     * Runs on the UI thread once idle: it starts the session on the given id and jumps straight to
     * a step by its ordinal.
     */
    private fun open(id: String, step: WStep = WStep.Basics) = ui.runOnIdle {
        s.start(context, id, account.value)
        s.step.value = step.ordinal
    }

    private fun shows(tag: String) = ui.waitUntil(30_000) { ui.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first, since the controls may lie below the visible area.
     */
    private fun click(tag: String) = ui.onNodeWithTag(tag).performScrollTo().performClick()

    @Test
    fun aNewExperienceIsRefusedWithItsProblemsThenCreatedWhenComplete() {
        // A unique title, so the lookups below find this run's experience on the shared server.
        val title = "Barca al tramonto " + System.nanoTime()
        open(EditorSession.NEW)
        ui.onNodeWithTag("exp-title").performTextInput(title)
        // Clicks Next Send.ordinal times to walk towards the send step with only the title filled
        // in.
        repeat(WStep.Send.ordinal) { click("editor-next") }
        // With only a title, the problems list shows and submit stays disabled.
        ui.onNodeWithTag("problems").assertExists()
        ui.onNodeWithTag("editor-submit").assertIsNotEnabled()
        ui.runOnIdle {
            // The draft is filled in directly rather than typed, and the problems list must then
            // vanish.
            s.draft.value = s.draft.value.copy(
                description = "Un giro in barca lungo la costa, con soste per il bagno e un aperitivo a bordo al tramonto.",
                duration = "120", meetingPoint = "Porto di Palinuro", privateNet = "300", maxGroup = "6",
            )
        }
        ui.onNodeWithTag("problems").assertDoesNotExist()
        ui.onNodeWithTag("editor-submit").assertIsEnabled().performClick()
        shows("editor-outcome")
        ui.waitUntil(30_000) { account.value!!.experiences.any { it.title == title } }
        // A new experience goes into review rather than live.
        assertEquals("pending_review", account.value!!.experiences.first { it.title == title }.status)
    }

    @Test
    fun aLiveCardSendsOnlyItsChangesAndRefusesOneThatBreaksACheck() {
        open("ex-1", WStep.Send)
        // An existing card opens in live mode.
        ui.runOnIdle { assertTrue(s.live.value) }
        val original = runBlocking { api.account() }.experiences.first { it.id == "ex-1" }.title
        // Intanto la scheda cambia titolo altrove: la modifica dal vivo non lo rimanda indietro.
        val renamed = "Kayak alle grotte di Palinuro " + System.nanoTime() % 1000
        runBlocking { api.updateExperienceLive("ex-1", buildJsonObject { put("title", JsonPrimitive(renamed)) }) }
        // Only the highlights change in the draft. The title renamed on the server must survive
        // publishing, which shows that only changed fields are sent.
        ui.runOnIdle { s.draft.value = s.draft.value.copy(highlights = listOf("La grotta azzurra")) }
        click("editor-publish")
        shows("editor-outcome")
        ui.onNodeWithText(tf("Traduzioni aggiornate: %d.", 4), substring = true).assertExists()
        val saved = runBlocking { api.account() }.experiences.first { it.id == "ex-1" }
        assertEquals(renamed, saved.title)
        assertEquals(listOf("La grotta azzurra"), saved.highlights)

        // Waits until the local account has the renamed title, so reopening starts its draft from
        // that title.
        ui.waitUntil(30_000) { account.value!!.experiences.first { it.id == "ex-1" }.title == renamed }
        open("ex-1", WStep.Send)
        // This title breaks a check the card passes: publishing fails, the editor returns to
        // Basics and the server keeps the renamed title.
        ui.runOnIdle { s.draft.value = s.draft.value.copy(title = "Kayak") }
        click("editor-publish")
        shows("editor-error")
        ui.runOnIdle { assertEquals(WStep.Basics.ordinal, s.step.value) }
        assertEquals(renamed, runBlocking { api.account() }.experiences.first { it.id == "ex-1" }.title)
        // Il server è di tutte le prove: la scheda riprende il suo titolo.
        runBlocking { api.updateExperienceLive("ex-1", buildJsonObject { put("title", JsonPrimitive(original)) }) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedPhotosAreUploadedDeduplicatedAndReordered() {
        // The test runs with native graphics, so Bitmap and its PNG encoding run for real and the
        // two colours give different bytes.
        val red = png(Color.RED)
        val blue = png(Color.BLUE)
        // Three picked URIs, the third with the same bytes as the first; the shadow content
        // resolver serves those bytes for each.
        picked = listOf("red", "blue", "red-again").map { Uri.parse("content://photos/$it") }
        for ((uri, bytes) in picked.zip(listOf(red, blue, red))) {
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        }
        open(EditorSession.NEW, WStep.Photos)
        click("photo-add")
        // Uploads end with two images: the repeated photo is dropped and its error message is set.
        ui.waitUntil(30_000) { !s.uploading.value && s.draft.value.images.size == 2 }
        val (first, second) = s.draft.value.images
        assertEquals(t("Questa foto c'è già nella scheda."), s.error.value)
        // Making the second photo the cover moves it to the front.
        click("photo-cover-1")
        ui.runOnIdle { assertEquals(listOf(second, first), s.draft.value.images) }
    }

    /**
     * An 8×8 bitmap filled with one colour and PNG-encoded; PNG ignores the quality argument.
     */
    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun theDraftOutlivesTheEditorUntilItIsLeft() {
        open(EditorSession.NEW)
        ui.onNodeWithTag("exp-title").performTextInput("Cena in masseria")
        ui.waitForIdle()
        // The wizard leaves composition and comes back, and opening NEW again must still show the
        // typed title.
        shown = false
        ui.waitForIdle()
        shown = true
        open(EditorSession.NEW)
        ui.onNodeWithTag("exp-title").assertTextContains("Cena in masseria")
        // Uscire con modifiche chiede conferma, e la bozza si butta.
        ui.onNodeWithTag("sheet-close").performClick()
        ui.onNodeWithTag("editor-exit").performClick()
        // Confirming the exit clears the session's target, and the next NEW then starts from an
        // empty title.
        ui.runOnIdle { assertNull(s.target.value) }
        open(EditorSession.NEW)
        ui.runOnIdle { assertEquals("", s.draft.value.title) }
    }
}

/**
 * A separate class, since it launches MainActivity through emptyComposeRule instead of composing
 * on a bare activity.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class WizardEntryTest {
    @get:Rule
    val ui = emptyComposeRule()

    @After
    fun italian() {
        L10n.table = emptyMap()
    }

    private fun shows(tag: String) = ui.waitUntil(30_000) { ui.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun todayOpensTheEditorOverTheTabsAndARecreateKeepsIt() {
        // There is no @Before here, so the graph and the login are set up inside the test.
        TestServer.graph()
        runBlocking { ExperienceAppGraph.auth.login("operatore@example.com", "kayak-2024") }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shows("linked-welcome-ok")
            ui.onNodeWithTag("linked-welcome-ok").performClick()
            shows("experience-edit-ex-1")
            ui.onNodeWithTag("experience-edit-ex-1").performScrollTo().performClick()
            shows("exp-title")
            // The editor covers the tabs, so the tab bar is absent while the editor is open.
            ui.onNodeWithTag("tab-today").assertDoesNotExist()
            ui.onNodeWithTag("exp-title").performTextReplacement("Kayak alle grotte, edizione al tramonto")
            // Waits for idle so the typed text reaches the draft before recreate destroys and
            // rebuilds the activity.
            ui.waitForIdle()
            scenario.recreate()
            shows("exp-title")
            // The editor and its typed title survive the recreation.
            ui.onNodeWithTag("exp-title").assertTextContains("Kayak alle grotte, edizione al tramonto")
        }
    }
}
