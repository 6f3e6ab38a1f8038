/*
 * Test helper: one stand-in server for the whole test JVM, and the app graph pointed at it. The
 * graph keeps the URLs of its first init and Robolectric may load this object once per sandbox, so
 * the server's address is kept in a system property and the base-URL settings are set from it
 * before the init. Call TestServer.graph() first in any test that goes through ExperienceAppGraph.
 */
package it.selvitro.experience

import androidx.test.core.app.ApplicationProvider
import stubs.StandInServer

object TestServer {
    private const val KEY = "selvitro.testServer"

    /** Starts the server once per JVM, points the settings at it and sets up the graph. */
    fun graph() {
        val url = synchronized(System.getProperties()) {
            System.getProperty(KEY) ?: StandInServer().start().url.also { System.setProperty(KEY, it) }
        }
        System.setProperty("selvitro.apiBaseUrl", url)
        System.setProperty("selvitro.authBaseUrl", url + "auth/v1/")
        ExperienceAppGraph.init(ApplicationProvider.getApplicationContext())
    }
}
