/*
 * Shows one booking request as a scrollable sheet with the experience details, the guest and their
 * contacts, the amount to collect on site and the voucher, and lets the host call, message, share
 * or resend. The screen keeps the loaded sheet, a load error, a resend flag and a toast message in
 * composition state. A LaunchedEffect and the retry and resend actions all go through the
 * loadSheet helper, which writes into the sheet and error states. InfoRow draws every detail line,
 * and the small Context helpers start the external intents those rows and buttons trigger.
 */
package it.selvitro.experience.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccLeading
import it.selvitro.core.design.v2.NccListRow
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.BookingSheet
import it.selvitro.experience.data.BookingSheetLogic
import it.selvitro.experience.data.Dates
import it.selvitro.experience.data.Money
import it.selvitro.experience.data.RequestState
import it.selvitro.experience.data.RequestsLogic
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import it.selvitro.experience.data.userMessage
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Scheda di una prenotazione: esperienza, cliente, incasso sul posto e voucher.
 */

@Composable
fun BookingSheetScreen(
    requestId: String,
    onClose: () -> Unit,
    openChat: (threadId: String) -> Unit,
) {
    // The four states below use plain remember, so they are not saved across activity recreation;
    // the effect keyed on requestId fetches the sheet again whenever the composition starts over.
    val api = ExperienceAppGraph.api
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val sheet = remember { mutableStateOf<BookingSheet?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val resending = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }

    // Carica la scheda all'apertura.
    LaunchedEffect(requestId) { api.loadSheet(requestId, sheet, error) }

    // The frame title falls back to a generic label until a sheet has loaded, then switches to its
    // reference code.
    SheetFrame(sheet.value?.refCode ?: t("Prenotazione"), onClose) {
        val s = sheet.value
        when {
            // The error screen appears only while no sheet is loaded; if a later reload fails,
            // error is set but the sheet already shown stays on screen, because s is no longer
            // null.
            s == null && error.value != null -> {
                // MutableState.value cannot be smart-cast after the null check above, so the elvis
                // fallback is needed even though this branch is entered only with a non-null
                // error.
                val msg = error.value ?: ""
                // Retry reuses loadSheet, which clears error on success, so the when above moves
                // straight to the loaded branch.
                LoadError(msg) { scope.launch { api.loadSheet(requestId, sheet, error) } }
            }
            s == null -> Loading()
            else -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Titolo grande + stato.
                Txt(
                    s.experienceTitle ?: t("Esperienza"), 22, FontWeight.Bold,
                    modifier = Modifier.testTag("sheet-title"),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // This when is used as an expression, so it must cover every RequestState; any
                    // new state needs a label and tone here before the code compiles.
                    val (label, tone) = when (s.state) {
                        RequestState.Open -> t("Da rispondere") to BkChipTone.Amber
                        RequestState.AwaitingDeposit -> t("In attesa di acconto") to BkChipTone.Amber
                        RequestState.Confirmed -> t("Confermata") to BkChipTone.Ok
                        RequestState.Declined -> t("Non disponibile") to BkChipTone.Danger
                        RequestState.Escalated -> t("Passata a SelviTro") to BkChipTone.Azure
                        RequestState.Closed -> t("Chiusa") to BkChipTone.Danger
                    }
                    NccPill(label.uppercase(), tone)
                    // Used as a statement with no else, so a null mode or any value other than the
                    // two listed shows no mode pill.
                    when (s.mode) {
                        "private" -> NccPill(t("PRIVATA"), BkChipTone.Azure)
                        "shared" -> NccPill(t("CONDIVISA"), BkChipTone.Ok)
                    }
                }

                // Quando · persone · durata · punto d'incontro.
                NccSectionTitle(t("ESPERIENZA"))
                NccGroup {
                    // listOfNotNull drops a missing date or time, so a date with time "10:30"
                    // reads as the short date, a dot and "10:30", a lone time shows just "10:30",
                    // and both missing give an empty value.
                    InfoRow(
                        Icons.Filled.CalendarMonth, t("Data e ora"),
                        listOfNotNull(
                            s.date?.let { Dates.short(it) },
                            s.time,
                        ).joinToString(" · "),
                    )
                    InfoRow(Icons.Filled.Groups, t("Persone"), "${s.guests}")
                    // The row is left out whenever the duration helper returns null for the given
                    // minutes.
                    BookingSheetLogic.duration(s.durationMinutes)?.let {
                        InfoRow(Icons.Filled.Schedule, t("Durata"), it)
                    }
                    s.meetingPoint?.let { InfoRow(Icons.Filled.Place, t("Punto d'incontro"), it) }
                }

                // Cliente: nome, lingua e, quando ci sono, i contatti.
                NccSectionTitle(t("CLIENTE"))
                NccGroup {
                    // The name is always shown, with a dash when the guest name is missing.
                    InfoRow(Icons.Filled.Person, t("Nome"), s.guestName ?: "—", tint = BkColor.ink)
                    BookingSheetLogic.languageLabel(s.guestLocale)?.let {
                        InfoRow(Icons.Filled.Language, t("Lingua"), it, tint = BkColor.ink, tag = "sheet-language")
                    }
                    // Each contact row appears only when contact is present and that field is
                    // non-null; tapping it hands the value to an external app.
                    s.contact?.phone?.let { phone ->
                        InfoRow(
                            Icons.Filled.Phone, t("Chiama"), phone,
                            tint = NccColor.okInk, tag = "sheet-call",
                        ) { ctx.dial(phone) }
                    }
                    // The WhatsApp row passes a null value, so InfoRow draws no trailing text,
                    // only the title and chevron.
                    s.contact?.waQuickUrl?.let { url ->
                        InfoRow(
                            Icons.Filled.Chat, "WhatsApp", null,
                            tint = NccColor.okInk, tag = "sheet-whatsapp",
                        ) { ctx.open(url) }
                    }
                    // The address is wrapped in a mailto URI and opened through the same
                    // ACTION_VIEW helper used for links.
                    s.contact?.email?.let { email ->
                        InfoRow(
                            Icons.Filled.Email, t("Email"), email,
                            tint = NccColor.okInk, tag = "sheet-email",
                        ) { ctx.open("mailto:$email") }
                    }
                }
                // The hint depends only on the whole contact object being null; a contact with
                // every field null shows neither rows nor this hint.
                if (s.contact == null) {
                    Txt(
                        t("Telefono ed email del cliente compaiono quando paga l'acconto. Intanto scrivigli in chat."),
                        14, color = BkColor.muted, modifier = Modifier.testTag("sheet-contacts-hidden"),
                    )
                }

                // Note del cliente.
                s.message?.let { Txt("«$it»", 15, italic = true) }

                // Chat con il cliente, solo se esiste.
                if (s.hasChat) {
                    // The write button is drawn only when hasChat is true, yet the conversation id
                    // is still fetched on tap and may come back null.
                    NccButton(
                        t("Scrivi al cliente"), NccButtonStyle.Outline, Icons.AutoMirrored.Outlined.Chat,
                        modifier = Modifier.testTag("sheet-write"),
                    ) {
                        scope.launch {
                            // The sheet is closed before openChat runs, so navigation leaves this
                            // screen first; when no id comes back, the user stays here and sees a
                            // toast.
                            val id = api.conversationId(s)
                            if (id != null) {
                                onClose()
                                openChat(id)
                            } else {
                                toast.value = BkToastData(t("Prima accetta la proposta e poi gli scrivi."))
                            }
                        }
                    }
                }

                // Incasso sul posto.
                NccSectionTitle(t("INCASSO SUL POSTO"))
                NccCard {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Txt(t("Netto per te"), 16, modifier = Modifier.weight(1f))
                            // The net amount shows a placeholder while netDue is null; otherwise
                            // the Money helper formats it.
                            Txt(
                                s.netDue?.let { Money.euro(it) } ?: t("Da definire"), 24,
                                FontWeight.Bold, BkColor.azure2, Modifier.testTag("sheet-net"),
                            )
                        }
                        // balanceCollected only chooses which of the two notes appears; the amount
                        // above is shown the same way in both cases.
                        Txt(
                            t(
                                if (s.balanceCollected) "Saldo già incassato."
                                else "Il cliente paga con carta o contanti, allo stesso prezzo, senza maggiorazioni.",
                            ),
                            14, color = BkColor.muted,
                        )
                    }
                }

                // Voucher: stato, condivisione e reinvio.
                NccSectionTitle(t("VOUCHER"))
                // Copying s.voucher into a local val lets the compiler smart-cast it to non-null
                // inside the card.
                val v = s.voucher
                if (v != null) {
                    NccCard {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    Icons.Filled.Verified, null,
                                    tint = NccColor.okInk, modifier = Modifier.size(18.dp),
                                )
                                Txt(
                                    voucherStatus(v), 15, FontWeight.SemiBold, color = NccColor.okInk,
                                    modifier = Modifier.testTag("sheet-voucher-status"),
                                )
                            }
                            Txt(
                                t("Il cliente ha il voucher nella sua lingua: punto d'incontro, orario, persone, saldo e i tuoi contatti."),
                                14, color = BkColor.muted,
                            )
                            // Sharing sends the voucher's prepared text through the system chooser
                            // and does not depend on canResend.
                            NccButton(
                                t("Condividi il voucher"), NccButtonStyle.Navy, Icons.Filled.Share,
                                modifier = Modifier.testTag("sheet-voucher-share"),
                            ) { ctx.share(v.shareText) }
                            // The resend button exists only when canResend is true.
                            if (v.canResend) {
                                NccButton(
                                    t("Reinvia via email al cliente"), NccButtonStyle.Outline,
                                    Icons.Outlined.Email,
                                    loading = resending.value, enabled = !resending.value,
                                    modifier = Modifier.testTag("sheet-voucher-resend"),
                                ) {
                                    // The flag is raised before the coroutine starts, which
                                    // disables the button and shows its spinner, so a second tap
                                    // cannot start a parallel resend.
                                    resending.value = true
                                    scope.launch {
                                        // The flag is lowered before the result is read, so the
                                        // button becomes usable again on both success and failure.
                                        val r = attempt { api.bookingVoucher(requestId) }
                                        resending.value = false
                                        val msg = r.getOrNull()?.message
                                        // Success here means a non-null message in the response;
                                        // the toast shows it, and the sheet is reloaded so the
                                        // voucher status can pick up the new sent time.
                                        if (msg != null) {
                                            toast.value = BkToastData(msg)
                                            api.loadSheet(requestId, sheet, error)
                                        } else {
                                            // On failure the exception's user message is shown; if
                                            // there is neither a message nor an exception, a
                                            // generic failure text is used.
                                            toast.value = BkToastData(
                                                r.exceptionOrNull()?.userMessage() ?: t("Reinvio non riuscito."),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // When there is no voucher yet, only this explanation appears, with no share
                    // or resend actions.
                    Txt(
                        t("Il voucher parte da solo quando il cliente paga l'acconto: email nella sua lingua e app SelviTro."),
                        14, color = BkColor.muted, modifier = Modifier.testTag("sheet-voucher-pending"),
                    )
                }
            }
        }
        // The toast sits after the when inside the frame, so it shows in every branch, including
        // loading and error; dismissing it clears the state.
        Box(Modifier.fillMaxWidth()) {
            BkToast(toast.value, { toast.value = null }, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/** Riga del foglio: icona, titolo, valore opzionale e azione al tocco. */
@Composable
fun InfoRow(
    icon: ImageVector,
    title: String,
    value: String?,
    tint: Color = BkColor.azure2,
    tag: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // The Box is there only to carry the optional test tag; with a null tag it adds nothing.
    Box(if (tag != null) Modifier.testTag(tag) else Modifier) {
        // The chevron is shown exactly when an onClick is given, so only clickable rows look
        // clickable.
        NccListRow(
            leading = NccLeading.Tile(icon, tint = tint),
            title = title,
            chevron = onClick != null,
            trailing = value?.let {
                {
                    // The trailing text is capped at 220dp so a long value such as an email
                    // address cannot push the title off the row.
                    Txt(it, 15, color = BkColor.muted, modifier = Modifier.widthIn(max = 220.dp))
                }
            },
            onClick = onClick,
        )
    }
}

/** Carica la scheda: in caso di successo azzera l'errore, altrimenti ne mostra il messaggio. */
suspend fun ApiClient.loadSheet(id: String, sheet: MutableState<BookingSheet?>, error: MutableState<String?>) {
    // On success the error is cleared along with storing the sheet; on failure the sheet state is
    // left untouched, so any sheet already shown stays visible.
    attempt { bookingSheet(id) }
        .onSuccess {
            sheet.value = it
            error.value = null
        }
        .onFailure { error.value = it.userMessage() }
}

private fun Context.open(url: String) {
    // runCatching swallows any exception from startActivity, for example when no app can handle
    // the URI, so the tap simply does nothing.
    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

private fun Context.dial(phone: String) {
    // Apre il compositore con il numero, senza chiamare: nessun permesso serve.
    runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
}

private fun Context.share(text: String) {
    // A plain-text ACTION_SEND carries the voucher text; wrapping it in a chooser lets the user
    // pick the target app each time.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    runCatching { startActivity(Intent.createChooser(send, t("Condividi il voucher"))) }
}

/** Stato del voucher: la data d'invio se c'è, altrimenti "pronto". */
private fun voucherStatus(v: BookingSheet.Voucher): String {
    // A null result from parsing sentAt means the voucher was never sent, so the ready label is
    // returned; otherwise the instant is shown in the Dates.rome zone, formatted in the device
    // locale's short date-time style, and passed into the "%@" template.
    val instant = RequestsLogic.instant(v.sentAt) ?: return t("Voucher pronto")
    return tf("Voucher inviato il %@", instant.atZone(Dates.rome).format(
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(Locale.getDefault()),
    ))
}
