/*
 * The app's single holder of the sign-in store and the API client, set up once from the
 * application context. The base URLs of the operator API and of the sign-in service come from the
 * Java system properties selvitro.apiBaseUrl and selvitro.authBaseUrl when set (tests and the
 * start command point them at the stand-in server), otherwise from res/values/config.xml.
 */
package it.selvitro.experience

import android.content.Context
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.experience.data.ApiClient

object ExperienceAppGraph {
    lateinit var auth: GoTrueAuthStore
        private set
    lateinit var api: ApiClient
        private set

    /** Prepara auth e api; le chiamate successive non fanno nulla. */
    @Synchronized
    fun init(context: Context) {
        if (::api.isInitialized) return
        val app = context.applicationContext
        val store = GoTrueAuthStore(app)
        auth = store
        api = ApiClient(apiBaseUrl(app)) { store.accessToken() }
    }

    fun apiBaseUrl(context: Context): String =
        System.getProperty("selvitro.apiBaseUrl") ?: context.getString(R.string.api_base_url)

    fun authBaseUrl(context: Context): String =
        System.getProperty("selvitro.authBaseUrl") ?: context.getString(R.string.auth_base_url)
}
