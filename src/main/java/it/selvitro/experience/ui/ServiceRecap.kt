/*
 * Renders the customer's service recap card and a sheet for reporting a problem on one of its
 * services, both calling the API held by ExperienceAppGraph. RecapCard lists the services and
 * picks its actions from recap.status: a pending recap can be acknowledged or reported,
 * acknowledged and problem recaps can take further reports, and a superseded one is dimmed with no
 * actions. Both calls run in a composition-scoped coroutine and hand the returned recap to the
 * caller through onUpdate or onDone. On an HTTP 409 "superseded" error they show the message and
 * call onStale. The sheet is shown only while the card's reporting flag is set, and it clears that
 * flag through onClose.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccSheet
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.ApiError
import it.selvitro.experience.data.RecapLogic
import it.selvitro.experience.data.RecapService
import it.selvitro.experience.data.RecapWords
import it.selvitro.experience.data.RequestsLogic
import it.selvitro.experience.data.ServiceRecap
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.userMessage

import kotlinx.coroutines.launch

/** Vero per l'errore HTTP 409 con codice "superseded". */
internal val Throwable.isSuperseded: Boolean
    get() = this is ApiError.Http && status == 409 && code == "superseded"

/** Scheda del riepilogo dei servizi, con le azioni di risposta del cliente. */
@Composable
fun RecapCard(
    recap: ServiceRecap,
    sentAt: String,
    onUpdate: (ServiceRecap) -> Unit,
    onStale: () -> Unit,
) {
    // The API is read from the global graph on every recomposition rather than passed in.
    val api = ExperienceAppGraph.api
    // Coroutines launched here are cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()

    // Staleness comes only from the status string; a stale recap blocks every action even when
    // canAnswer is true.
    val isStale = recap.status == "superseded"
    // canAnswer is nullable, so null counts as false, the same as an explicit false.
    val canAct = recap.canAnswer == true && !isStale

    // These flags are remembered without a key, so they carry over when the caller passes a new
    // recap to the same card.
    var acking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var reporting by remember { mutableStateOf(false) }

    // Returns early while a request is in flight, so repeated taps on "Ricevuto" or "Riprova" send
    // only one acknowledgement.
    fun ack() {
        if (acking) return
        // Clearing the error removes the old message and its retry button as soon as the new
        // attempt starts.
        acking = true; error = null
        scope.launch {
            // A success passes the updated recap to onUpdate. A failure stores the user message
            // and, for the superseded conflict, also calls onStale.
            attempt { ackRecap(api, recap) }
                .onSuccess(onUpdate)
                .onFailure { e -> error = e.userMessage(); if (e.isSuperseded) onStale() }
            // Reset after either outcome, so the buttons come back whether the call succeeded or
            // failed.
            acking = false
        }
    }

    // The outer column stacks the card and, beneath it, the time it was sent.
    Column(Modifier.fillMaxWidth().testTag("recap-card"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A stale card is drawn at 60% opacity but keeps its layout.
        Column(
            Modifier.fillMaxWidth()
                .alpha(if (isStale) 0.6f else 1f)
                .background(BkColor.card, RoundedCornerShape(16.dp))
                .border(1.dp, BkColor.line, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Txt("Lumora", 13, FontWeight.SemiBold, BkColor.azure)
                Txt(RecapLogic.title(recap), 20, FontWeight.Bold)
                Txt(RecapLogic.subtitle(recap), 15, color = BkColor.muted)
            }

            // Each service gets a divider above it, and one more divider follows the list, so
            // three services give four dividers and an empty list gives one.
            recap.services.forEach { service ->
                Hair()
                ServiceRow(service)
            }
            Hair()

            // L'errore dell'ultima azione, con "Riprova" finche' il recap e' in attesa.
            error?.let { message ->
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Txt(
                        message,
                        14,
                        FontWeight.SemiBold,
                        BkColor.danger,
                        Modifier.fillMaxWidth().testTag("recap-error"),
                        align = TextAlign.Center,
                    )
                    // Retry is offered only for a pending recap the customer can still answer; for
                    // other statuses the error is shown with no button.
                    if (canAct && recap.status == "pending") {
                        NccButton(
                            t("Riprova"),
                            NccButtonStyle.Text,
                            loading = acking,
                            modifier = Modifier.testTag("recap-retry"),
                            onClick = ::ack,
                        )
                    }
                }
            }

            // Any status other than the three named here, including "pending", falls to the else
            // branch.
            when (recap.status) {
                "acknowledged" -> {
                    // A null status text becomes an empty string, so the green bar is still drawn.
                    StatusBar(RecapLogic.statusText(recap) ?: "", Icons.Filled.Check, NccColor.okInk, BkColor.okBg)
                    // After acknowledging, the customer can still open the report sheet.
                    if (canAct) {
                        NccButton(
                            t("Segnalo un problema"),
                            NccButtonStyle.Text,
                            modifier = Modifier.testTag("recap-problem"),
                            onClick = { reporting = true },
                        )
                    }
                }
                "problem" -> {
                    // The amber bar marks a recap that already has a reported problem.
                    StatusBar(RecapLogic.statusText(recap) ?: "", Icons.Filled.Warning, NccColor.amberText, BkColor.amberBg)
                    // Ogni problema con una nota, sotto il servizio che riguarda.
                    recap.problems.orEmpty().forEach { problem ->
                        val note = problem.note?.takeIf { it.isNotBlank() } ?: return@forEach
                        // Problems with a null or blank note were skipped above. A problem whose
                        // serviceId matches no service still shows its note, just without a
                        // service label.
                        val service = recap.services.find { it.id == problem.serviceId }
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            if (service != null) Txt(RecapLogic.pickLabel(service), 13, FontWeight.SemiBold)
                            Txt(note, 14, color = BkColor.muted)
                        }
                    }
                    if (canAct) {
                        // Uses the same "recap-problem" tag as the other branches, so a test can
                        // find the report button by one tag whatever the status.
                        NccButton(t("Segnalo un altro problema"), NccButtonStyle.Text, modifier = Modifier.testTag("recap-problem")) { reporting = true }
                    }
                }
                "superseded" -> {
                    // A superseded recap shows only its grey status bar; canAct is false here
                    // anyway.
                    StatusBar(RecapLogic.statusText(recap) ?: "", Icons.Filled.Sync, BkColor.muted, BkColor.card2)
                }
                else -> {
                    // The ack and report buttons appear only when the recap can be answered;
                    // otherwise this branch draws nothing.
                    if (canAct) {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Shows a spinner while the acknowledgement is in flight.
                            NccButton(
                                t("Ricevuto"),
                                NccButtonStyle.Azure,
                                Icons.Filled.Check,
                                loading = acking,
                                modifier = Modifier.testTag("recap-ack"),
                                onClick = ::ack,
                            )
                            // Disabled during acknowledgement, so the sheet cannot open while that
                            // request is pending.
                            NccButton(
                                t("Segnalo un problema"),
                                NccButtonStyle.Outline,
                                enabled = !acking,
                                modifier = Modifier.testTag("recap-problem"),
                                onClick = { reporting = true },
                            )
                        }
                    }
                }
            }

            // The footnote is optional; it is omitted when RecapLogic.footnote returns null.
            RecapLogic.footnote(recap)?.let {
                Txt(it, 13, color = BkColor.muted, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
            }
        }

        // If sentAt cannot be turned into an instant, no time is shown under the card.
        RequestsLogic.instant(sentAt)?.let { date ->
            Txt(date.clock(), 11, color = BkColor.muted, modifier = Modifier.padding(start = 4.dp))
        }
    }

    // The sheet's onDone is wired to onUpdate, so a successful report replaces the card's recap
    // just as an acknowledgement does.
    if (reporting) {
        RecapProblemSheet(
            recap = recap,
            onDone = onUpdate,
            onStale = onStale,
            onClose = { reporting = false },
        )
    }
}

/**
 * A full-width divider 1dp tall in the line colour.
 */
@Composable
private fun Hair() = Box(Modifier.fillMaxWidth().height(1.dp).background(BkColor.line))

/**
 * One service: a fixed 54dp time column, then the title, detail lines and an optional
 * date-and-price line.
 */
@Composable
private fun ServiceRow(service: RecapService) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Senza orario si mostra un trattino.
        Txt(service.time ?: "—", 17, FontWeight.Bold, modifier = Modifier.width(54.dp))
        // The weight lets the text column take all the width left after the time column.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Txt(service.title.orEmpty(), 16, FontWeight.SemiBold)
            service.lines.orEmpty().forEach { Txt(it, 14, color = BkColor.muted) }
            // The price part is optional. With date text D and price P the line reads "D · P" with
            // P in amber; with no price it is just D.
            RecapLogic.money(service)?.let { (date, price) ->
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = BkColor.ink)) { append(date) }
                        if (price != null) withStyle(SpanStyle(color = NccColor.amberText)) { append(" · $price") }
                    },
                    style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}

/** Riga di stato con testo e icona, alta almeno 48dp. */
@Composable
private fun StatusBar(text: String, icon: ImageVector, ink: Color, fill: Color) {
    // The bar is at least 48dp tall and keeps its text and icon centred with an 8dp gap.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(fill, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Txt(text, 16, FontWeight.SemiBold, ink, Modifier.testTag("recap-status"))
        // The icon has no content description, so screen readers announce only the status text.
        Icon(icon, null, Modifier.size(16.dp), tint = ink)
    }
}

/** Foglio per segnalare un problema su uno dei servizi del recap. */
@Composable
fun RecapProblemSheet(
    recap: ServiceRecap,
    onDone: (ServiceRecap) -> Unit,
    onStale: () -> Unit,
    onClose: () -> Unit,
) {
    // The sheet keeps its own selection, note, sending flag and error.
    val api = ExperienceAppGraph.api
    val scope = rememberCoroutineScope()
    // singleOrNull preselects only when there is exactly one service. With zero or several
    // services nothing is chosen and the user must tap one.
    var selectedId by remember { mutableStateOf(recap.services.singleOrNull()?.id) }
    var note by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Sending needs a chosen service, a note that passes noteValid and no request in flight. The
    // note field below cuts its input to noteRange.last characters before it is stored.
    val canSend = selectedId != null && RecapLogic.noteValid(note) && !sending

    // Dismissal is ignored while sending, so the sheet cannot close in the middle of a request.
    NccSheet(
        title = t("Segnalo un problema"),
        onDismiss = { if (!sending) onClose() },
        dismissLabel = t("Annulla"),
        content = {
            Txt(RecapWords.sheetIntro, 15, color = BkColor.muted)

            Txt(RecapWords.pickTitle, 14, FontWeight.SemiBold, BkColor.muted)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Every service is a tappable row that selects it; only one id is held at a time.
                recap.services.forEach { service ->
                    val chosen = selectedId == service.id
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (chosen) BkColor.azure.copy(alpha = 0.06f) else BkColor.card)
                            .border(if (chosen) 1.5.dp else 1.dp, if (chosen) BkColor.azure else BkColor.line, RoundedCornerShape(14.dp))
                            .clickable { selectedId = service.id }
                            .semantics {
                                // Exposes the chosen state to accessibility services.
                                selected = chosen
                            }
                            .padding(14.dp)
                            .testTag("recap-pick-${service.id}"),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A filled check marks the chosen row and an empty circle marks the
                        // others.
                        Icon(
                            if (chosen) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                            null,
                            Modifier.size(22.dp),
                            tint = if (chosen) BkColor.azure else BkColor.faint,
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Txt(RecapLogic.pickLabel(service), 16, FontWeight.SemiBold)
                            // The sub-label appears only when it is non-blank.
                            service.pickSub?.takeIf { it.isNotBlank() }?.let { Txt(it, 14, color = BkColor.muted) }
                        }
                    }
                }
            }

            Txt(t("Cosa succede?"), 14, FontWeight.SemiBold, BkColor.muted)
            LongField(note, { note = it.take(RecapLogic.noteRange.last) }, height = 110.dp, testTag = "recap-note")

            error?.let { ErrorText(it, "recap-sheet-error") }
        },
        primary = {
            NccButton(
                t(if (error == null) "Invia a SelviTro" else "Riprova"),
                NccButtonStyle.Azure,
                enabled = canSend,
                loading = sending,
                modifier = Modifier.testTag("recap-send"),
            ) {
                // The button is disabled without a selection, but the id is still re-checked here
                // to get a non-null value.
                val id = selectedId ?: return@NccButton
                // Setting sending disables both the button and dismissal until the call finishes.
                sending = true; error = null
                scope.launch {
                    // The note is sent trimmed, while noteValid above checked the untrimmed text.
                    attempt { api.reportRecapProblem(recap, id, note.trim()) }
                        .onSuccess { onDone(it); onClose() }
                        .onFailure {
                            // sending is reset only on failure; on success the sheet closes
                            // instead. A non-null error also switches the button label to
                            // "Riprova".
                            sending = false; error = it.userMessage()
                            // On a superseded conflict the sheet stays open with its error, and
                            // the caller is told through onStale.
                            if (it.isSuperseded) onStale()
                        }
                }
            }
        },
    )
}
