/*
 * Renders gara cards: GaraTag draws a tinted icon-and-label row, ModePill turns a mode string into
 * a coloured pill, and GaraCardView wraps an NccCard whose border depends on comparing the
 * response deadline with the supplied time.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Euro
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.experience.data.GaraCard
import it.selvitro.experience.data.GareLogic
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import java.time.Instant

@Composable
private fun GaraTag(label: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier) {
    // The background is applied before the padding, so the 8% alpha tint also fills the padded
    // area; swapping them would shrink the tint to the content.
    Row(
        modifier
            .background(color.copy(alpha = 0.08f), RoundedCornerShape(7.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative next to its text label.
        Icon(icon, null, Modifier.size(15.dp), tint = color)
        Txt(label, 13, FontWeight.Bold, color, maxLines = 1)
    }
}

/**
 * Matching is exact and case-sensitive, and any other value falls to the else branch and shows no
 * pill.
 */
@Composable
private fun ModePill(mode: String?) = when (mode) {
    "private" -> NccPill(t("PRIVATA"), BkChipTone.Azure)
    "shared" -> NccPill(t("CONDIVISA"), BkChipTone.Ok)
    else -> {}
}

/** Card gara con azioni di risposta/rifiuto. Bordo ambra se non in ritardo. */
@Composable
fun GaraCardView(g: GaraCard, now: Instant, busy: Boolean, onRespond: () -> Unit, onDecline: () -> Unit) {
    // The time comes from the caller rather than the clock, so the same inputs always give the
    // same result.
    val isLate = GareLogic.isLate(g.responseDeadline, now)
    val urgentString = NccColor.amberText
    // A bare Modifier in then adds nothing, so a late card keeps the card's default edge. The test
    // tag is chained after either branch, so every card gets one, such as "gara-42".
    NccCard(
        Modifier
            .then(
                if (isLate) Modifier
                else Modifier.border(1.5.dp, BkColor.amber.copy(alpha = 0.7f), RoundedCornerShape(NccRadius.card))
            )
            .testTag("gara-${g.jobId}"),
    ) {
        GaraCardContent(g, now, isLate, busy, onRespond, onDecline, urgentString)
    }
}

/*
 * Renders the body of a tender card as a vertical stack: a header row with the origin tag and an
 * optional countdown, then the title, matching offers, timing, mode and party size, optional
 * place, partner, cap, note and exclusive-window lines, and two action buttons. All labels come
 * from GareLogic formatters fed with the card and the passed instant, so the countdown and
 * exclusive window are computed against the same moment. The caller supplies expired and declined.
 * Expired mutes the countdown and adds a hint that answering is still possible. Declined disables
 * both buttons and marks decline as selected.
 */
// Body of a tender card.
@Composable
private fun ColumnScope.GaraCardContent(card: GaraCard, instant: Instant, expired: Boolean, declined: Boolean, onRespond: () -> Unit, onDecline: () -> Unit, tagColor: Color) {
    // Optional children that emit nothing add no extra gap, because spacedBy only spaces composed
    // children.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is Person for a customer request and Apartment otherwise, and the tag
            // shares tagColor with a live countdown.
            GaraTag(
                GareLogic.tag(card),
                if (card.fromCustomer) Icons.Filled.Person else Icons.Filled.Apartment,
                tagColor,
            )
            // The weight pushes the countdown to the right edge, and the minimum width keeps at
            // least 8dp between the two tags when the left one is long.
            Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
            // Countdown alla chiusura. Scaduta: Muted + label alternativa,
            // usata anche come descrizione per l'accessibilità.
            GareLogic.countdown(card.responseDeadline, instant)?.let { countdown ->
                val a11yLabel = if (expired) t("Tempo scaduto")
                    else tf("Rispondi entro %@", countdown)
                // When expired, the visible text is the accessibility label itself, so sighted and
                // screen-reader users get the same wording. Otherwise the visible text is the bare
                // countdown, while the description wraps it in the "Rispondi entro" phrase.
                GaraTag(
                    if (expired) a11yLabel else countdown,
                    Icons.Outlined.Timer,
                    if (expired) BkColor.muted else tagColor,
                    Modifier
                        .semantics(
                            mergeDescendants = false,
                            properties = { contentDescription = a11yLabel },
                        )
                        .testTag("gara-countdown"),
                )
            }
        }
        Txt(GareLogic.title(card), size = 21, weight = FontWeight.Bold)

        // The list of matching offers appears only for two or more candidates. For example, three
        // named A, B and C give the formatted count, then ": A · B · C".
        if (card.candidates.size > 1) {
            Txt(
                tf("Va bene per %d tue offerte", card.candidates.size) + ": " +
                    card.candidates.joinToString(" · ") { it.name },
                size = 15, color = BkColor.muted,
            )
        }

        Txt(GareLogic.whenLine(card), size = 15, color = BkColor.muted)

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            ModePill(card.mode)
            Txt(GareLogic.people(card.pax), size = 15, color = BkColor.muted)
        }

        // Each of the two note rows is drawn only when its name is non-null, and the partner name
        // is placed inside the "Chiede %@" phrase.
        card.placeName?.let { NoteRow(Icons.Filled.Place, it) }
        card.partnerName?.let { NoteRow(Icons.Filled.Apartment, tf("Chiede %@", it)) }

        GareLogic.capLabel(card.maxNet)?.let { cap ->
            Row(
                modifier = Modifier.testTag("gara-max-net"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The euro icon has no content description because the label next to it carries
                // the meaning.
                Icon(Icons.Filled.Euro, contentDescription = null, modifier = Modifier.size(18.dp), tint = BkColor.ink)
                Txt(cap, size = 15, weight = FontWeight.SemiBold)
            }
        }

        // A null or blank note is skipped, and any other note is shown in italics inside
        // guillemets.
        card.note?.takeIf { it.isNotBlank() }?.let {
            Txt("«$it»", size = 14, italic = true)
        }

        // Finestra esclusiva.
        GareLogic.exclusive(card, instant)?.let { info ->
            NccPill(
                text = info,
                tone = BkChipTone.Azure,
                leading = Icons.Filled.Lock,
                modifier = Modifier.testTag("gara-exclusive"),
            )
        }

        // Expiry does not close the tender here; the hint invites a reply, and the respond button
        // below stays enabled.
        if (expired) {
            Txt(
                t("La struttura aspetta ancora: puoi rispondere finché la gara è aperta."),
                size = 13, color = BkColor.muted,
            )
        }

        // This button is disabled only by declined, never by expired.
        NccButton(
            t("Rispondi"),
            NccButtonStyle.Navy,
            Icons.Filled.Euro,
            enabled = !declined,
            modifier = Modifier.testTag("gara-respond"),
            onClick = onRespond,
        )
        // Once declined, this button shows as selected and disabled, so the card cannot send a
        // second decline.
        NccButton(
            t("Non disponibile"),
            NccButtonStyle.DestructiveOutline,
            Icons.Filled.Close,
            selected = declined,
            enabled = !declined,
            modifier = Modifier.testTag("gara-decline"),
            onClick = onDecline,
        )
    }
}
