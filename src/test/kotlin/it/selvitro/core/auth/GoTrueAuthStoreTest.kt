/*
 * Sign-in against the stand-in service: a good and a wrong password, the session kept on the
 * device, password recovery with its rate limit, and sign-up whose new user can sign in.
 */
package it.selvitro.core.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.OnboardingForm
import it.selvitro.experience.data.SignUpOutcome
import it.selvitro.experience.data.signUp
import it.selvitro.experience.data.userMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class GoTrueAuthStoreTest {
    private lateinit var server: StandInServer
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun start() {
        server = StandInServer().start()
        // The store is pointed at the server through this system property, so the property must be
        // set before any GoTrueAuthStore is built in the test.
        System.setProperty("selvitro.authBaseUrl", server.authUrl)
    }

    @After
    fun stop() {
        server.stop()
        // Cleared after the stop so that a later test does not pick up the address of a server
        // that is no longer running.
        System.clearProperty("selvitro.authBaseUrl")
    }

    @Test
    fun signInKeepsTheSessionOnTheDevice() = runBlocking {
        val auth = GoTrueAuthStore(context)
        // Before any sign-in the device has no record of one; the same flag is read again at the
        // end, after logout, and by then it has turned true.
        assertFalse(auth.hasLoggedInOnThisDevice())
        assertTrue(auth.signIn("operatore@example.com", "kayak-2024").isSuccess)
        // A second store built on the same Context comes up LoggedIn without signing in, so the
        // session is kept on the device and not only inside the first instance.
        val again = GoTrueAuthStore(context)
        assertEquals(AuthState.LoggedIn, again.state.value)
        assertEquals(auth.accessToken(), again.accessToken())
        again.logout()
        // A logout through one instance is seen by a store built afterwards, which starts
        // LoggedOut.
        assertEquals(AuthState.LoggedOut, GoTrueAuthStore(context).state.value)
        // The "has logged in" record outlives the logout that cleared the session.
        assertTrue(GoTrueAuthStore(context).hasLoggedInOnThisDevice())
    }

    @Test
    fun wrongPasswordIsRefused() = runBlocking {
        val auth = GoTrueAuthStore(context)
        // A wrong password is reported inside the returned Result, not thrown, so exceptionOrNull
        // gives the error.
        val error = auth.signIn("operatore@example.com", "sbagliata").exceptionOrNull()
        assertTrue(error is AuthException.InvalidCredentials)
        // userMessage turns the exception into the Italian text shown to the user.
        assertEquals("Email o password non validi.", error!!.userMessage())
        // A refused sign-in leaves the store LoggedOut.
        assertEquals(AuthState.LoggedOut, auth.state.value)
    }

    @Test
    fun recoveryIsRateLimited() = runBlocking {
        val auth = GoTrueAuthStore(context)
        // recoverPassword throws on failure instead of returning a Result, so the second call
        // needs runCatching; the first call must succeed, or the test fails here.
        auth.recoverPassword("operatore@example.com")
        val again = runCatching { auth.recoverPassword("operatore@example.com") }.exceptionOrNull()
        // The cast makes the test fail if the second request for the same address brings any error
        // other than ServerUnavailable, whose code must be HTTP 429.
        assertEquals(429, (again as AuthException.ServerUnavailable).code)
        // requestEmailConfirmation returns a Result, and for another address it still succeeds
        // after the 429 on the first address.
        assertNotNull(auth.requestEmailConfirmation("altra@example.com").getOrNull())
    }

    @Test
    fun signUpThenSignIn() = runBlocking {
        val auth = GoTrueAuthStore(context)
        // The token is read through the lambda on each use, so calls made after the login inside
        // signUp carry the new user's token.
        val api = ApiClient(server.url) { auth.accessToken() }
        val payload = OnboardingForm(email = "nuova@example.com", password = "password-1", termsAccepted = true).payload()
        // signUp is given the onboarding call and then the login call; the LoggedIn outcome and
        // the store's state show the new user signed in with the password just registered.
        assertEquals(SignUpOutcome.LoggedIn, signUp({ api.onboard(payload) }, { auth.login("nuova@example.com", "password-1") }))
        assertEquals(AuthState.LoggedIn, auth.state.value)
    }
}
