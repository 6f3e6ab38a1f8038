/*
 * Renders chat message text with tappable, underlined links and opens those links. LinkedText gets
 * link ranges from ChatLinks.find and styles those ranges in an AnnotatedString. It keeps the
 * latest TextLayoutResult in state so it can map a tap to the character under it. A link opens
 * only when the tapped character lies inside its range. Accessibility services get one custom
 * action per link that does the same thing. openInApp tries a Custom Tab first, then a plain
 * ACTION_VIEW intent.
 */
package it.selvitro.experience.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import it.selvitro.experience.data.ChatLinks

/**
 * "Apri nell'app": apre l'URL dentro l'app con una Custom Tab. Se non c'è nulla che
 * gestisca la Custom Tab, ripiega su un Intent ACTION_VIEW; se neanche quello trova
 * un'app, non fa nulla.
 */
internal fun openInApp(context: Context, url: String) {
    val uri = Uri.parse(url)
    try {
        // launchUrl throws ActivityNotFoundException when no app can take the Custom Tab, which
        // sends control to the fallback below.
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, uri)
    } catch (e: ActivityNotFoundException) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity. A
            // second ActivityNotFoundException is swallowed, so a missing handler never reaches
            // the caller.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) { }
    }
}

// ── Link cliccabili nei messaggi del chat ─────────────────────────────
// Una bolla è un Text: i link cliccabili si ottengono con AnnotatedString + tap → URL
// aperto con [openInApp].

/** Testo con gli URL rilevati da [ChatLinks], resi sottolineati nel colore [linkColor] e
 *  aperti su TAP del singolo link o via accessibility (azione custom per link). Il tap
 *  valuta la posizione col layout del testo mostrato ([onTextLayout] ne tiene il
 *  risultato). Senza link: semplice Txt. */
@Composable
internal fun LinkedText(text: String, size: Int, color: Color, linkColor: Color) {
    // The scan runs again only when text changes, not on every recomposition.
    val links = remember(text) { ChatLinks.find(text) }
    // With no links there is no layout state, pointer handler or semantics, just the plain Txt.
    if (links.isEmpty()) { Txt(text, size, color = color); return }
    val ctx = LocalContext.current
    // Keyed on text and linkColor. links depends only on text, so this key also covers changes to
    // links.
    val annotated = remember(text, linkColor) {
        buildAnnotatedString {
            append(text)
            links.forEach { l ->
                addStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline), l.start, l.end)
            }
        }
    }
    // Stays null until the first onTextLayout, so taps that arrive before the first layout are
    // ignored.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text = annotated,
        style = TextStyle(color = color, fontSize = size.sp),
        // tap su un punto del layout → offset; apri il link SOLO se quel punto cade sul
        // link (tap a vuoto: no-op, niente link "vicino")
        modifier = Modifier
            .pointerInput(links) {
                // getOffsetForPosition returns the nearest caret position, which can sit after the
                // tapped glyph. For a tap on the right half of character 5 it returns 6, so 5 is
                // tried first. The bounding-box check rejects taps past the end of a line. A hit
                // opens a link only if start <= hit < end.
                detectTapGestures(onTap = { pos ->
                    val lr = layout ?: return@detectTapGestures
                    // si provano il carattere prima e quello dopo l'offset
                    val idx = lr.getOffsetForPosition(pos)
                    val hit = listOf(idx - 1, idx).firstOrNull { i ->
                        i >= 0 && i < text.length && lr.getBoundingBox(i).contains(pos)
                    } ?: return@detectTapGestures
                    links.firstOrNull { hit in it.start until it.end }?.let { openInApp(ctx, it.url) }
                })
            }
            // per l'accessibilità: un'azione custom per link, che APRE il link
            .semantics {
                // Each action is labelled with its URL, and its lambda returns true to report the
                // action as handled.
                customActions = links.map { l ->
                    CustomAccessibilityAction(l.url) { openInApp(ctx, l.url); true }
                }
            },
        onTextLayout = { layout = it },
    )
}
