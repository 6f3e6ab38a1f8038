/*
 * The app's root: the login while the user is signed out and not in the demo, otherwise the five
 * tabs over a bottom bar. It loads the account for Today and Profile, again at every DataRefresh
 * bump, opens the route that a tapped push left pending (and consumes it), and shows the
 * linked-account welcome once.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import it.selvitro.core.auth.AuthState
import it.selvitro.core.design.BkColor
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.Account
import it.selvitro.experience.data.DataRefresh
import it.selvitro.experience.data.DemoMode
import it.selvitro.experience.data.Experience
import it.selvitro.experience.data.GaraFocus
import it.selvitro.experience.data.Offer
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.push.PushRoute
import it.selvitro.experience.push.PushRouter

/** Radice dell'app: login o schede. */
@Composable
fun Root() {
    val auth by ExperienceAppGraph.auth.state.collectAsState()
    val demo by DemoMode.active.collectAsState()
    // Demo mode skips the login even while auth is not LoggedIn; returning here drops Tabs from
    // composition, so all its remembered state starts fresh after the next sign-in.
    if (auth != AuthState.LoggedIn && !demo) {
        LoginScreen()
        return
    }
    Tabs()
}

@Composable
private fun Tabs() {
    val api = ExperienceAppGraph.api
    val context = LocalContext.current
    // Only the tab survives activity recreation; the badges, the open thread, the account and the
    // welcome flag start over and are filled again by the effects below.
    var tab by rememberSaveable { mutableStateOf(Tab.Today) }
    var messagesBadge by remember { mutableIntStateOf(0) }
    var requestsBadge by remember { mutableIntStateOf(0) }
    // Conversazione da aprire nella scheda Messaggi (da una push o da un'altra scheda).
    val openThread = remember { mutableStateOf<String?>(null) }
    // The thread id is set before the tab switches, so the Messages screen finds it as soon as it
    // is composed; Requests uses this to jump into a chat.
    val openChat: (String) -> Unit = { openThread.value = it; tab = Tab.Messages }
    // Kept as a MutableState rather than a delegate because ExperienceWizard writes the reloaded
    // account into it after a save.
    val account = remember { mutableStateOf<Account?>(null) }
    // Netti di un'offerta aperti da Oggi.
    val prices = remember { mutableStateOf<Pair<Experience, Offer>?>(null) }
    var welcome by remember { mutableStateOf(false) }
    // L'editor di un'esperienza, a tutto schermo sopra le schede.
    val editor = rememberEditorSession()

    val refresh by DataRefresh.token.collectAsState()
    // Keyed on the refresh token, so it runs at first composition and again at each bump. A failed
    // call leaves the previous account and welcome flag as they were.
    LaunchedEffect(refresh) {
        attempt { api.account() }.onSuccess {
            account.value = it
            welcome = LinkedWelcome.shouldShow(context, it)
        }
    }

    // Il segno dei messaggi non letti c'è anche prima di aprire la scheda; aperta, la carica lei.
    LaunchedEffect(refresh) {
        // Only the badge callback matters here: the other holders are fresh and unremembered, so
        // nothing reads what is written into them. Switching tabs does not rerun this, because the
        // key is only the refresh token.
        if (tab != Tab.Messages) loadMessagesOnShow(mutableStateOf(false), api, { messagesBadge = it }, mutableStateOf(emptyList()), mutableStateOf(null))
    }

    // La rotta di una push toccata cambia scheda una volta sola.
    val pending by PushRouter.pending.collectAsState()
    // A null route returns before consume, and consume runs only after the tab has been switched.
    LaunchedEffect(pending) {
        when (val route = pending ?: return@LaunchedEffect) {
            is PushRoute.Chat -> { openThread.value = route.threadId; tab = Tab.Messages }
            is PushRoute.Gara -> { GaraFocus.jobId.value = route.jobId; tab = Tab.Requests }
            PushRoute.Requests -> tab = Tab.Requests
            PushRoute.Profile -> tab = Tab.Profile
        }
        PushRouter.consume()
    }
    // An open editor replaces the whole scaffold and the welcome dialog, but the tab and other
    // state stay remembered here, so closing the editor returns to the same tab.
    if (editor.target.value != null) { ExperienceWizard(editor, account); return }

    Scaffold(
        topBar = ComposableSingletonsRoot.emptyTopBar,
        bottomBar = {
            NavigationBar(containerColor = BkColor.card) {
                // The order of Tab.entries sets the bar's order, and each item gets a tab-<id>
                // test tag.
                Tab.entries.forEach { item ->
                    NavigationBarItem(
                        selected = tab == item,
                        onClick = { tab = item },
                        icon = {
                            BadgedBox(badge = {
                                if (item == Tab.Messages && messagesBadge > 0) Badge { Text("$messagesBadge") }
                                if (item == Tab.Requests && requestsBadge > 0) Badge { Text("$requestsBadge") }
                            }) { Icon(if (tab == item) item.on else item.off, contentDescription = null) }
                        },
                        label = { Text(item.title) },
                        modifier = Modifier.testTag("tab-${item.id}"),
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab) {
                // While an offer is held in prices, Today shows its nets screen instead of the
                // list, even after going to another tab and back. onSaved bumps DataRefresh, which
                // reloads both the account here and Today's data.
                Tab.Today -> prices.value?.let { (experience, offer) ->
                    OfferPricesScreen(experience, offer, onBack = { prices.value = null }, onSaved = { DataRefresh.bump() })
                } ?: TodayScreen(account.value, { editor.start(context, it, account.value) }, onPrices = { experience, offer -> prices.value = experience to offer })
                Tab.Requests -> RequestsScreen(openChat, onBadge = { requestsBadge = it })
                Tab.Calendar -> CalendarScreen()
                Tab.Messages -> MessagesScreen(openThread) { messagesBadge = it }
                // Profile needs the account, so it shows Loading until a load succeeds.
                Tab.Profile -> account.value?.let { ProfileScreen(it) } ?: Loading()
            }
        }
    }

    // The local copy lets the null check smart-cast and fixes which account the OK button marks as
    // seen.
    val linked = account.value
    if (welcome && linked != null) {
        // The empty dismiss handler means only the Inizia button closes the dialog, after the
        // account is marked as seen.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(t("Benvenuto!")) },
            text = { Text(t("Abbiamo collegato le tue esperienze a questo account: qui trovi richieste, calendario e messaggi.")) },
            confirmButton = {
                TextButton(onClick = { LinkedWelcome.markSeen(context, linked); welcome = false }, Modifier.testTag("linked-welcome-ok")) {
                    Text(t("Inizia"))
                }
            },
            dismissButton = ComposableSingletonsRoot.emptyDismissButton,
        )
    }
}
