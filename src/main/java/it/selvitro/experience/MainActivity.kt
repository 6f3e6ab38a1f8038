/*
 * The app's only activity. It sets up the app graph and the translations, takes the debug
 * scenario and any push routing keys from its intent (also from a later intent while it runs),
 * registers the push token once the user is signed in, and shows the root.
 */
package it.selvitro.experience

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import it.selvitro.core.auth.AuthState
import it.selvitro.experience.data.L10n
import it.selvitro.experience.data.appLanguage
import it.selvitro.experience.push.ExperiencePush
import it.selvitro.experience.push.PushRouter
import it.selvitro.experience.ui.Root

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ExperienceAppGraph.init(this)
        L10n.load(this, L10n.appLanguage())
        DebugScreen.value = intent.getStringExtra(DebugScreen.EXTRA)
        route(intent)
        setContent {
            val state by ExperienceAppGraph.auth.state.collectAsState()
            // Il token push si registra a ogni accesso.
            LaunchedEffect(state) { if (state == AuthState.LoggedIn) ExperiencePush.register(this@MainActivity) }
            MaterialTheme { Root() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        route(intent)
    }

    /** Le chiavi di una notifica toccata diventano la rotta in attesa. */
    private fun route(intent: Intent) {
        val data = PushRouter.keys.mapNotNull { key -> intent.getStringExtra(key)?.let { key to it } }.toMap()
        PushRouter.parse(data)?.let(PushRouter::open)
    }
}
