/*
 * Push through ExperienceMessagingService against the stand-in server: a message becomes a
 * notification only while signed in, its tap opens MainActivity with the routing keys and the data
 * refresh; a rotated token reaches the server and logout removes it.
 */
package it.selvitro.experience.push

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.MainActivity
import it.selvitro.experience.R
import it.selvitro.experience.TestServer
import it.selvitro.experience.data.DataRefresh
import it.selvitro.experience.data.L10n
import it.selvitro.experience.ui.unregisterPushAndLogout
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Each test gets a fresh graph and the notification permission. It then calls the service's
 * callbacks directly, without a real push transport.
 */
@RunWith(AndroidJUnit4::class)
class PushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val auth get() = ExperienceAppGraph.auth
    /**
     * Because this is a getter, each use builds and creates a new service through Robolectric, and
     * no instance is shared between calls.
     */
    private val service get() = Robolectric.buildService(ExperienceMessagingService::class.java).create().get()

    @Before
    fun setUp() {
        TestServer.graph()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * L10n.table is process-wide, so emptying it after each test keeps later tests on the Italian
     * keys.
     */
    @After
    fun italian() {
        L10n.table = emptyMap()
    }

    /**
     * login suspends, and runBlocking holds the test until the session exists.
     */
    private fun signIn() = runBlocking { auth.login("operatore@example.com", "kayak-2024") }

    /** I token che il server ha per l'utente collegato. */
    private fun serverTokens(): String = runBlocking {
        // The request carries the current access token, so it needs a signed-in session. The whole
        // body comes back as text, and callers only check whether a token string occurs in it.
        val request = Request.Builder().url(ExperienceAppGraph.apiBaseUrl(app) + "push-token")
            .header("Authorization", "Bearer " + auth.accessToken()).build()
        OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    @Test
    fun aMessageBecomesANotificationWithItsRouteOnlyWhileSignedIn() {
        val data = Bundle().apply {
            putString("title", "Nuovo messaggio"); putString("body", "Ciao")
            putString("screen", "chat"); putString("threadId", "th-0004"); putString("campaign", "x")
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Signing out first covers the other branch: a message received with no session must post
        // nothing.
        runBlocking { auth.logout() }
        service.onMessageReceived(RemoteMessage(data))
        assertTrue(notifications.allNotifications.isEmpty())

        signIn()
        // The refresh token is read before the message arrives, so the test can check that
        // receiving it raises the value.
        val before = DataRefresh.token.value
        service.onMessageReceived(RemoteMessage(data))
        val posted = notifications.allNotifications.single()
        assertEquals("Nuovo messaggio", posted.extras.getString("android.title"))
        assertEquals(ExperiencePush.CHANNEL_ID, posted.channelId)
        assertEquals(R.drawable.ic_stat_experience, posted.smallIcon.resId)
        // The tap intent is read back through its shadow. Only the routing keys screen and
        // threadId are expected in it; campaign must not be copied.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("chat", tap.getStringExtra("screen"))
        assertEquals("th-0004", tap.getStringExtra("threadId"))
        assertNull(tap.getStringExtra("campaign"))
        assertTrue(DataRefresh.token.value > before)
    }

    @Test
    fun aNewTokenReachesTheServerAndLogoutRemovesIt() {
        signIn()
        // The token reaches the server after onNewToken returns, so the loop polls every 50 ms for
        // up to ten seconds before the final assertion.
        service.onNewToken("tok-push-test")
        val deadline = System.currentTimeMillis() + 10_000
        while ("tok-push-test" !in serverTokens() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue("tok-push-test" in serverTokens())

        // This call ends the session, so the test signs in again only to get an access token for
        // serverTokens, and the token must no longer be listed.
        runBlocking { unregisterPushAndLogout() }
        signIn()
        assertFalse("tok-push-test" in serverTokens())
    }
}
