/*
 * ApiClient against the stand-in server over HTTP, signed in through GoTrueAuthStore as the app
 * graph joins them, and in demo mode through DemoBackend.
 */
package it.selvitro.experience.data

import androidx.test.core.app.ApplicationProvider
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.experience.ExperienceAppGraph
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/**
 * Each test gets its own StandInServer and a store signed in as the operator; the ApiClient reads
 * its token from that store through a lambda, as the app graph connects them.
 */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var server: StandInServer
    private lateinit var auth: GoTrueAuthStore
    private lateinit var api: ApiClient

    @Before
    fun signIn() = runBlocking {
        server = StandInServer().start()
        System.setProperty("selvitro.apiBaseUrl", server.url)
        System.setProperty("selvitro.authBaseUrl", server.authUrl)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        auth = GoTrueAuthStore(context)
        auth.login("operatore@example.com", "kayak-2024")
        // The base URL comes from ExperienceAppGraph, which resolves the property set above, so
        // the client talks to this test's server.
        api = ApiClient(ExperienceAppGraph.apiBaseUrl(context)) { auth.accessToken() }
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("selvitro.apiBaseUrl")
        System.clearProperty("selvitro.authBaseUrl")
    }

    /**
     * Runs the block through attempt and returns its error; the !! makes the test fail if the
     * block succeeded.
     */
    private fun <T> failure(block: suspend () -> T): Throwable = runBlocking { attempt(block).exceptionOrNull()!! }

    @Test
    fun readsAndWritesShowInLaterReads() = runBlocking {
        assertEquals(RequestState.Open, api.requests().single { it.id == "rq-1" }.state)
        api.confirmRequest("rq-1", "Certo, a presto!")
        assertEquals(RequestState.AwaitingDeposit, api.requests().single { it.id == "rq-1" }.state)
    }

    @Test
    fun refusalsBecomeOutcomes() = runBlocking {
        // Il giorno 2 la partenza delle 09:00 ha 8 posti, 3 gia' presi.
        val day = DemoSeed.dayKey(2, Instant.now())
        // The slot has 8 seats with 3 taken, so 5 are left; asking for 6 guests is refused with
        // OverCapacity carrying those 5.
        val body = ExtForm(offerId = "of-1", date = day, time = "09:00", guests = "6", price = "90").body()
        assertEquals(ExtSaveOutcome.OverCapacity(5), api.saveExt(null, body))
        // With confirmOverbook the same body is saved, and the slot then shows 0 seats left, not
        // −1.
        assertTrue(api.saveExt(null, body.copy(confirmOverbook = true)) is ExtSaveOutcome.Saved)
        assertEquals(0, api.calendar(day, day).single().offers.single().slots.single().sharedLeft)

        val above = api.offerGara("gj-1", "of-1", 200.0, confirmLow = false)
        // A net of 200 is refused as AboveCap with the ceiling of 150; 140 is under it and is
        // sent.
        assertEquals(150.0, (above as GaraOfferOutcome.AboveCap).maxNet)
        assertTrue(api.offerGara("gj-1", "of-1", 140.0, confirmLow = false) is GaraOfferOutcome.Sent)
        // After a successful offer the job is listed among the operator's own gare.
        assertEquals(listOf("gj-1"), api.gare().mine.map { it.jobId })
    }

    @Test
    fun errorsReachTheUser() {
        val wrong = failure { api.deleteAccount("sbagliata") }
        // The server's error code is kept in ApiError.Http, and userMessage maps it to the Italian
        // text.
        assertEquals("wrong_password", (wrong as ApiError.Http).code)
        assertEquals("Password non corretta.", wrong.userMessage())
        runBlocking { auth.logout() }
        // After logout the same client fails with Unauthorized.
        assertTrue(failure { api.account() } is ApiError.Unauthorized)
        // Nothing answers at this address, so the failed connection must surface as Offline.
        assertTrue(failure { ApiClient("http://127.0.0.1:1/") { null }.account() } is ApiError.Offline)
    }

    @Test
    fun demoModeGoesThroughDemoBackend() = runBlocking {
        val seed = """{"requests":[{"id":"r1","state":"open","guests":2,"depositPaid":false}],"settings":{"autoAcceptHours":12,"directBookingEnabled":true}}"""
        // DemoMode is global, so it is left in the finally block even if an assertion fails, and
        // later tests go over HTTP again.
        DemoMode.enter(DemoBackend(seed, "", null))
        try {
            // The client points at an address where nothing answers, so each successful call here
            // shows the request went to DemoBackend and not to the network.
            val demo = ApiClient("http://127.0.0.1:1/") { null }
            assertEquals(listOf("r1"), demo.requests().map { it.id })
            assertEquals(12, demo.saveSettings(DirectSettings(12, true)).autoAcceptHours)
            // In demo mode accounting gives null instead of failing.
            assertNull(demo.accounting("2025-01"))
            // declineGara is refused with the error code "demo".
            assertEquals("demo", (failure { demo.declineGara("g1") } as ApiError.Http).code)
            // An unknown ext service id ends in a Decoding error.
            assertTrue(failure { demo.extService("x") } is ApiError.Decoding)
        } finally {
            DemoMode.exit()
        }
    }
}
