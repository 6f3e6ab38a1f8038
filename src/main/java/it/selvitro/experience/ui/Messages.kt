/*
 * The Messages tab: the list of conversations (title, preview, time, unread mark, closed pill) and
 * the chat of one of them. messagesScreenLoad reads the threads and hands the unread count to the
 * tab badge; loadMessagesOnShow runs it on showing the list, loadMessagesOnRefresh on a pull,
 * loadMessagesAfterSend after a message is sent. A thread to open from elsewhere (a push, another tab)
 * arrives in openThread and is cleared once opened. The chat shows the thread's ChatDetail, its
 * booking in the header, the messages as bubbles or recap cards, and the composer unless the
 * thread is closed.
 */
package it.selvitro.experience.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.ChatDetail
import it.selvitro.experience.data.ChatMessage
import it.selvitro.experience.data.ChatThread
import it.selvitro.experience.data.DataRefresh
import it.selvitro.experience.data.Dates
import it.selvitro.experience.data.RequestsLogic
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.userMessage
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/** Carica le conversazioni; il numero di quelle non lette va a [onBadge]. */
suspend fun messagesScreenLoad(
    loading: MutableState<Boolean>,
    api: ApiClient,
    onBadge: (Int) -> Unit,
    threads: MutableState<List<ChatThread>>,
    error: MutableState<String?>,
) {
    // Loading goes up before the request and comes down at the last line, after the Result has
    // been handled, whether it succeeded or failed. The list only shows the spinner while threads
    // is still empty, so a reload over an existing list does not blank it.
    loading.value = true
    // attempt turns the call into a Result. Success replaces the list and clears the error.
    // Failure only sets error, so threads keeps the last list it held.
    attempt { api.threads() }
        .onSuccess { list ->
            threads.value = list
            // Clearing the error here is what removes the full-page LoadError in MessagesScreen
            // once a retry succeeds.
            error.value = null
            // The badge gets the number of unread threads in the new list. For example, 5 threads
            // of which 2 are unread gives onBadge(2). It is called only on success, so after a
            // failure the badge keeps its previous number.
            onBadge(list.count { it.unread })
        }
        .onFailure { error.value = it.userMessage() }
    loading.value = false
}

/** Ricarica la conversazione di [threadId] in [detail]; senza id non c'è nulla da leggere. */
internal suspend fun reload(
    threadId: MutableState<String?>,
    api: ApiClient,
    detail: MutableState<ChatDetail?>,
): Result<ChatDetail?> = attempt {
    // With a null threadId the chain gives null: detail is left as it was and the Result is a
    // success holding null. Otherwise the fetched ChatDetail is written into detail and also
    // returned, so callers can react through onSuccess or onFailure.
    threadId.value?.let { api.thread(it) }?.also { detail.value = it }
}

/** Ora e minuti nel fuso di Roma. */
internal fun Instant.clock(): String =
    atZone(Dates.rome).format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))

/** L'ora se è di oggi, altrimenti il giorno breve; vuoto se manca. */
private fun stamp(iso: String?): String {
    // An absent timestamp, or one RequestsLogic.instant cannot turn into an Instant, gives an
    // empty label instead of a placeholder.
    val at = RequestsLogic.instant(iso) ?: return ""
    // The instant is moved to Rome's zone before taking the day. LocalDate.toString gives ISO
    // year-month-day text, so the comparison below relies on Dates.today() returning the same
    // form.
    val day = at.atZone(Dates.rome).toLocalDate().toString()
    // A message from today at 09:05 Rome time shows "09:05". One from any other day shows
    // Dates.short of that day.
    return if (day == Dates.today()) at.clock() else Dates.short(day)
}

/** La scheda Messaggi: elenco delle conversazioni o la chat aperta. */
@Composable
fun MessagesScreen(openThread: MutableState<String?>, onBadge: (Int) -> Unit) {
    // The client is read from ExperienceAppGraph on every composition rather than remembered.
    val api = ExperienceAppGraph.api
    val scope = rememberCoroutineScope()
    // These holders are remembered here and passed by reference into the load functions. Their
    // writes land in this composition's state and trigger recomposition.
    val loading = remember { mutableStateOf(false) }
    val threads = remember { mutableStateOf<List<ChatThread>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // A null route means the conversation list is showing. A non-null route means one chat is
    // open.
    var route by remember { mutableStateOf<ChatRoute?>(null) }

    // Una conversazione chiesta da fuori si apre e la richiesta si consuma.
    LaunchedEffect(openThread.value) {
        // The effect restarts whenever openThread changes. The null it is reset to below returns
        // at once, so a later request, even for the same id, is seen as a new change.
        val id = openThread.value ?: return@LaunchedEffect
        // The title comes from the threads already loaded. If the list has not arrived or lacks
        // this id, it is empty, and the chat header falls back to the server's title once the
        // detail loads.
        route = ChatRoute(id, threads.value.find { it.id == id }?.title.orEmpty())
        openThread.value = null
    }
    // L'elenco si ricarica all'apertura, al ritorno da una chat e a ogni DataRefresh.
    val refresh by DataRefresh.token.collectAsState()
    // route == null is part of the key, so closing a chat (route back to null) relaunches this
    // effect and reloads the list. Opening a chat also relaunches it, but the if skips the load. A
    // new DataRefresh token reloads only while the list is showing.
    LaunchedEffect(refresh, route == null) {
        if (route == null) loadMessagesOnShow(loading, api, onBadge, threads, error)
    }

    // While a chat is open, composition stops here, so the list page is not composed at all.
    route?.let { open ->
        key(open) {
            // After each send the list is reloaded even though it is hidden, so previews, unread
            // marks and the badge are current when the user goes back.
            ChatScreen(open, onBack = { route = null }, onSent = { loadMessagesAfterSend(loading, api, onBadge, threads, error) })
        }
        return
    }

    NccPage(
        header = ComposableSingletonsMessages.messagesHeader,
        onRefresh = { loadMessagesOnRefresh(loading, api, onBadge, threads, error) },
    ) {
        val message = error.value
        // Branch order matters. The full-page error and the spinner appear only while threads is
        // empty; once a list exists, a failed or running reload leaves it on screen without an
        // error line.
        when {
            message != null && threads.value.isEmpty() -> item {
                LoadError(message) { scope.launch { loadMessagesOnShow(loading, api, onBadge, threads, error) } }
            }
            loading.value && threads.value.isEmpty() -> item { Loading() }
            threads.value.isEmpty() -> item { Txt(t("Nessuna conversazione"), 15, color = BkColor.muted) }
            else -> items(threads.value, key = { it.id }) { thread ->
                ThreadRow(thread) { route = ChatRoute(thread.id, thread.title) }
            }
        }
    }
}

/** Una conversazione dell'elenco: titolo, anteprima, ora, segno dei non letti, stato chiuso. */
@Composable
private fun ThreadRow(thread: ChatThread, onOpen: () -> Unit) {
    // clip comes before background so the card color is rounded. clickable comes before padding so
    // the whole padded card responds to taps.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(NccRadius.card))
            .background(BkColor.card)
            .clickable(onClick = onOpen)
            .padding(14.dp)
            .testTag("thread-${thread.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left over, so the time column on the
        // right keeps its natural width.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Unread threads get a bold title; read ones stay semi-bold.
                Txt(thread.title, 16, if (thread.unread) FontWeight.Bold else FontWeight.SemiBold, maxLines = 1)
                if (thread.closed) NccPill(t("Chiusa"), BkChipTone.Muted)
            }
            // A thread without a preview shows only its title line.
            thread.lastMessagePreview?.let { Txt(it, 14, color = BkColor.muted, maxLines = 1) }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Txt(stamp(thread.lastMessageAt), 12, color = BkColor.muted)
            // The dot carries a per-thread test tag and appears only while unread is true.
            if (thread.unread) {
                Box(Modifier.size(10.dp).background(BkColor.azure, CircleShape).testTag("thread-unread-${thread.id}"))
            }
        }
    }
}

/** La chat di una conversazione, con il compositore se non è chiusa. */
@Composable
private fun ChatScreen(route: ChatRoute, onBack: () -> Unit, onSent: suspend () -> Unit) {
    val api = ExperienceAppGraph.api
    val scope = rememberCoroutineScope()
    // The id is copied into state once, with no key. A new route reaches here only because the
    // caller's key(open) recreates this composable.
    val threadId = remember { mutableStateOf(route.threadId) }
    val detail = remember { mutableStateOf<ChatDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val refresh by DataRefresh.token.collectAsState()
    // The chat detail reloads on entry and on every DataRefresh token. A failure sets error, but a
    // successful reload here does not clear an earlier error; the retry button and the send click
    // do.
    LaunchedEffect(refresh) { reload(threadId, api, detail).onFailure { error.value = it.userMessage() } }
    // Back closes the chat through onBack. In MessagesScreen that sets route to null, which also
    // reloads the list.
    BackHandler(onBack = onBack)

    val chat = detail.value
    Column(Modifier.fillMaxSize().background(BkColor.card2)) {
        Box(Modifier.padding(horizontal = 8.dp, vertical = 8.dp)) {
            // La prenotazione della conversazione, se c'è, sta sotto il titolo.
            val booking = chat?.booking
            // The subtitle is the booking's subtitle, else its product name, else empty when there
            // is no booking or both are null.
            PushHeader(chat?.title ?: route.title, booking?.subtitle ?: booking?.productName.orEmpty(), onBack)
        }
        val message = error.value
        // Before any detail has arrived, an error replaces the whole chat with a retry, otherwise
        // a spinner. Once a detail exists, errors show as a line under the messages instead.
        if (chat == null) {
            if (message != null) {
                // The retry clears the error only when the reload succeeds. A second failure
                // leaves the same message up.
                LoadError(message) { scope.launch { reload(threadId, api, detail).onSuccess { error.value = null } } }
            } else {
                Loading()
            }
        } else {
            val messages: List<ChatMessage> = chat.messages
            val list = rememberLazyListState()
            // Si parte dall'ultimo messaggio, e ci si torna quando ne arriva uno.
            LaunchedEffect(messages.size) { if (messages.isNotEmpty()) list.scrollToItem(messages.lastIndex) }
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // The reading width is the smaller of the space available and 640dp. On a
                // 900dp-wide screen it is 640dp; on a 360dp phone it stays 360dp.
                val reading = minOf(maxWidth, 640.dp)
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = list,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    items(
                        messages.size,
                        key = ChatItemKey({ it.id }, messages),
                        contentType = ChatItemContentType(ChatItemDefaultContentType, messages),
                    ) { index ->
                        ChatMessageItem(messages, index, reading, scope, api, detail, threadId)
                    }
                }
            }
            // This inline error shows only once a detail exists; before that, errors take the
            // whole page.
            message?.let { Box(Modifier.padding(horizontal = 16.dp)) { ErrorText(it, "chat-error") } }
            // A closed thread replaces the composer with a centered notice, so no message can be
            // typed or sent.
            if (chat.closed) {
                Txt(t("Chiusa"), 14, color = BkColor.muted, modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("chat-closed"), align = TextAlign.Center)
            } else {
                Row(
                    Modifier.fillMaxWidth().background(BkColor.card).padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FieldBox(t("Scrivi un messaggio"), draft.value, { draft.value = it }, Modifier.weight(1f), testTag = "chat-draft")
                    IconButton(
                        onClick = {
                            sending.value = true; error.value = null
                            scope.launch {
                                // The draft is trimmed before sending, so leading and trailing
                                // spaces never reach sendMessage.
                                sendMessage(api, draft.value.trim(), threadId, draft, detail, error, sending)
                                // onSent runs only after sendMessage returns normally. It reloads
                                // the conversation list in MessagesScreen.
                                onSent()
                            }
                        },
                        enabled = draft.value.isNotBlank() && !sending.value,
                        modifier = Modifier.testTag("chat-send"),
                    ) {
                        if (sending.value) CircularProgressIndicator(Modifier.size(20.dp), color = BkColor.azure2, strokeWidth = 2.dp)
                        else Icon(Icons.AutoMirrored.Filled.Send, t("Invia"), tint = BkColor.azure2)
                    }
                }
            }
        }
    }
}

/** Un messaggio: a destra i miei, a sinistra gli altri col mittente; testo con i link e ora. */
@Composable
internal fun Bubble(message: ChatMessage) {
    val mine = message.mine
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Only others' messages show a sender line, using senderName when present and the raw
        // sender otherwise.
        if (!mine) Txt(message.senderName ?: message.sender, 12, FontWeight.SemiBold, BkColor.muted)
        // Bubbles are capped at 320dp wide and are aligned right or left by the Column above.
        Box(
            Modifier.widthIn(max = 320.dp)
                .background(if (mine) BkColor.azure2 else BkColor.card, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("bubble-${message.id}"),
        ) {
            // On my blue bubbles both text and links are white; on others' bubbles links take the
            // azure color so they stand out from the ink text.
            LinkedText(message.body, 15, if (mine) Color.White else BkColor.ink, if (mine) Color.White else BkColor.azure)
        }
        Txt(stamp(message.createdAt), 11, color = BkColor.muted)
    }
}
