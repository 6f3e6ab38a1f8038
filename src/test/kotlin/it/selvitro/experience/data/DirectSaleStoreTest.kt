/*
 * DirectSaleStore's phases as the stand-in server answers: Ready after a load or a change,
 * Failed when a first load fails, and the last good state kept when a later load fails.
 */
package it.selvitro.experience.data

import androidx.test.core.app.ApplicationProvider
import it.selvitro.core.auth.GoTrueAuthStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class DirectSaleStoreTest {
    private val server = StandInServer().start()

    @After
    fun stop() = server.stop()

    @Test
    fun loadAndSetMovePhases() = runBlocking {
        DirectSaleStore.phase = DirectSalePhase.Loading
        val signedOut = ApiClient(server.url) { null }
        DirectSaleStore.load(signedOut)
        assertEquals(DirectSalePhase.Failed, DirectSaleStore.phase)

        val auth = GoTrueAuthStore(ApplicationProvider.getApplicationContext(), server.authUrl)
        auth.login("operatore@example.com", "kayak-2024")
        val api = ApiClient(server.url) { auth.accessToken() }
        DirectSaleStore.load(api)
        assertEquals(DirectSalePhase.Ready, DirectSaleStore.phase)
        assertNull(DirectSaleStore.set(true, api))
        assertTrue(DirectSaleStore.enabled)

        DirectSaleStore.load(signedOut)
        assertEquals(DirectSalePhase.Ready, DirectSaleStore.phase)
        assertTrue(DirectSaleStore.enabled)
        assertNull(DirectSaleStore.failure)
    }
}
