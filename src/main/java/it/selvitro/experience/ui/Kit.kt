/*
 * The app's base kit: text, labelled fields, toggle and picker rows, chips, info and note lines,
 * error and problem boxes, page and sheet headers, loading and load-error states, the box that
 * hands its size to the content, and the word mark. Each control reports edits through its
 * callback and keeps no state of its own, except the picker's open dialog.
 */
package it.selvitro.experience.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.experience.data.ExperienceDraft
import it.selvitro.experience.data.t

/** Il tag di test, se c'è. */
private fun Modifier.tagged(tag: String?): Modifier = if (tag != null) testTag(tag) else this

/** Testo con dimensione in sp. */
@Composable
fun Txt(
    text: String,
    size: Int = 15,
    weight: FontWeight = FontWeight.Normal,
    color: Color = BkColor.ink,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    align: TextAlign? = null,
    italic: Boolean = false,
) {
    // Ellipsis only takes effect when a line limit or bounded height cuts the text; with the
    // default maxLines of Int.MAX_VALUE the text wraps freely. A null fontStyle leaves the style
    // to the default, so only italic = true changes it.
    Text(
        text,
        modifier,
        color = color,
        fontSize = size.sp,
        fontWeight = weight,
        fontStyle = if (italic) FontStyle.Italic else null,
        textAlign = align,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Campo di testo su una riga, con etichetta; ogni modifica va a [onChange]. */
@Composable
fun FieldBox(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    suffix: String? = null,
    keyboard: KeyboardType = KeyboardType.Text,
    placeholder: String? = null,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    secure: Boolean = false,
    testTag: String? = null,
) {
    // When secure is true the field is masked and the keyboard is forced to Password, whatever was
    // passed as keyboard. The placeholder and suffix slots are built only for non-null strings; a
    // null slot means nothing is drawn there.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth().tagged(testTag),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        suffix = suffix?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            capitalization = capitalization,
            keyboardType = if (secure) KeyboardType.Password else keyboard,
        ),
    )
}

/** Campo di testo su più righe, alto [height]. */
@Composable
fun LongField(value: String, onChange: (String) -> Unit, height: Dp, testTag: String? = null) {
    // Without singleLine the field accepts line breaks, and its height stays fixed at the given
    // value however much text is entered.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().height(height).tagged(testTag),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
    )
}

/** Etichetta sopra un campo. */
@Composable
fun FieldLabel(text: String) {
    Txt(text, 14, FontWeight.SemiBold, BkColor.muted)
}

/** Riga con titolo e interruttore; tutta la riga si può toccare. */
@Composable
fun ToggleRow(
    title: String,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.SemiBold,
    testTag: String? = null,
) {
    // The caller's modifier is applied first, so its padding sits outside the touch area. The 48dp
    // minimum height keeps the whole row large enough to tap. Because toggleable carries the
    // Switch role, accessibility services read the row as a single switch.
    Row(
        modifier.fillMaxWidth().heightIn(min = 48.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onToggle)
            .tagged(testTag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title all the width left over, which pushes the switch to the end of
        // the row.
        Txt(title, 16, weight, modifier = Modifier.weight(1f))
        // A null onCheckedChange makes the switch display-only, so taps reach only the row's
        // toggleable and onToggle runs once per tap.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Riga con etichetta e scelta corrente; al tocco apre la lista delle scelte. */
@Composable
fun <T> PickerRow(
    label: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    testTag: String? = null,
) {
    // Each PickerRow keeps its own open flag. The row click sets it to true, and dismiss, OK and
    // the cancel button all set it back to false.
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable { open = true }.tagged(testTag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Txt(label, 16, FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // Shows the label of the first option equal to selected, or nothing if no option matches.
        Txt(options.firstOrNull { it.first == selected }?.second ?: "", 15, color = BkColor.azure2)
        Icon(Icons.Filled.ExpandMore, null, tint = BkColor.azure2)
    }
    // pending is remembered inside this branch, so it leaves composition when the dialog closes.
    // Each new opening therefore starts again from the current selected value.
    if (open) {
        // The choice is applied only on OK; Annulla leaves the selection as it was.
        var pending by remember { mutableStateOf(selected) }
        // A tap outside the dialog or the back key closes it through onDismissRequest without
        // calling onSelect.
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Txt(label, 18, FontWeight.Bold) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Options appear in list order, and a row counts as chosen when its value
                    // equals pending.
                    for ((value, text) in options) {
                        Row(
                            Modifier.fillMaxWidth()
                                .selectable(pending == value, role = Role.RadioButton) { pending = value }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null because the enclosing selectable row handles the
                            // tap. That way a tap on the button or on the text changes pending in
                            // the same way.
                            RadioButton(selected = pending == value, onClick = null)
                            Txt(text, 15, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    open = false
                    onSelect(pending)
                }, content = ComposableSingletonsKit.okButtonText)
            },
            dismissButton = {
                TextButton(onClick = { open = false }, content = ComposableSingletonsKit.cancelDialogButtonText)
            },
            containerColor = BkColor.card,
        )
    }
}

/** Chip a scelta multipla; [onToggle] riceve la nuova selezione intera. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowChips(options: List<Pair<String, String>>, selected: Set<String>, onToggle: (Set<String>) -> Unit) {
    // FlowRow moves chips to a new line when the width runs out. Only horizontal spacing is set,
    // so no gap is added between wrapped lines.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((code, label) in options) {
            val on = code in selected
            // The click computes a whole new set from the selected value of this composition. For
            // example, with {"a","b"} selected, tapping "a" sends {"b"} and tapping "c" sends
            // {"a","b","c"}. The caller must store the result for the chip to change.
            FilterChip(
                selected = on,
                onClick = { onToggle(if (on) selected - code else selected + code) },
                label = { Text(label) },
                modifier = Modifier.testTag("chip-$code"),
            )
        }
    }
}

/** Riga etichetta-valore. */
@Composable
fun InfoLine(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weights split the width left after the 12dp gap in a 1:2 ratio. For example, a 312dp
        // row gives 100dp to the label and 200dp to the value.
        Txt(label, 15, color = BkColor.muted, modifier = Modifier.weight(1f))
        // Aligned to the end, a value that wraps stays flush against the right edge.
        Txt(value, 15, FontWeight.SemiBold, align = TextAlign.End, modifier = Modifier.weight(2f))
    }
}

/** Nota con icona, in grigio. */
@Composable
fun NoteRow(icon: ImageVector, text: String) {
    // Top alignment keeps the icon level with the first line when the note wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, null, Modifier.size(18.dp), tint = BkColor.muted)
        Txt(text, 14, color = BkColor.muted)
    }
}

/** Messaggio d'errore in rosso. */
@Composable
fun ErrorText(text: String, tag: String? = null) {
    Txt(text, 14, FontWeight.SemiBold, BkColor.danger, Modifier.tagged(tag))
}

/** Elenco di ciò che manca; niente se l'elenco è vuoto. */
@Composable
fun ProblemsBox(problems: List<String>) {
    // The early return draws nothing, so an empty list leaves no amber box and takes no space.
    if (problems.isEmpty()) return
    // The background is applied before the padding, so the 12dp padding falls inside the coloured
    // rounded box.
    Column(
        Modifier.fillMaxWidth().background(BkColor.amberBg, RoundedCornerShape(12.dp)).padding(12.dp)
            .testTag("problems"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (p in problems) Txt("• $p", 14, color = BkColor.ink)
    }
}

/** Avviso sulle foto mancanti, se ne servono ancora. */
@Composable
fun PhotoNotice(count: Int) {
    // A notice appears only when ExperienceDraft.photoNotice returns a non-null text for this
    // count.
    ExperienceDraft.photoNotice(count)?.let { NccNotice(NccNoticeTone.Amber, it) }
}

/** Titolo di una scheda principale. */
@Composable
fun RootHeader(title: String) {
    Txt(title, 28, FontWeight.Bold, modifier = Modifier.padding(vertical = 4.dp))
}

/** Intestazione di una pagina aperta sopra un'altra, con freccia indietro. */
@Composable
fun PushHeader(title: String, subtitle: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BackArrow(onClick = onBack)
        Column {
            Txt(title, 18, FontWeight.Bold, maxLines = 1)
            Txt(subtitle, 13, color = BkColor.muted)
        }
    }
}

/** Cornice a tutto schermo con titolo e chiusura; anche il tasto indietro chiude. */
@Composable
fun SheetFrame(title: String? = null, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // While the frame is in composition, the system back action calls onClose instead of the
    // default back behaviour.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(BkColor.card2)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null title becomes an empty text that still takes weight 1f, so the close button
            // stays at the right edge.
            Txt(title ?: "", 18, FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 1)
            IconButton(onClick = onClose, modifier = Modifier.testTag("sheet-close")) {
                Icon(Icons.Filled.Close, t("Chiudi"), tint = BkColor.ink)
            }
        }
        // Only this inner column scrolls, and the header row above stays fixed. The padding comes
        // after verticalScroll, so it scrolls together with the content.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

/** Freccia per tornare indietro. */
@Composable
fun BackArrow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.AutoMirrored.Filled.ArrowBack,
) {
    IconButton(onClick = onClick, modifier = modifier) {
        // The text from t("Indietro") is the icon's content description, which screen readers
        // announce.
        Icon(icon, t("Indietro"), tint = BkColor.ink)
    }
}

/** Rotella di caricamento al centro. */
@Composable
fun Loading() {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = BkColor.azure2)
    }
}

/** Errore di caricamento con il pulsante per riprovare. */
@Composable
fun LoadError(message: String, onRetry: () -> Unit) {
    // Used for a failed load; onRetry runs only when the button is pressed.
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Txt(message, 15, color = BkColor.danger, align = TextAlign.Center)
        NccButton(t("Riprova"), NccButtonStyle.Outline, onClick = onRetry)
    }
}

/** Riquadro a tutto schermo che passa al contenuto la larghezza e l'altezza massime. */
@Composable
fun LayoutBox(content: @Composable (maxWidth: Dp, maxHeight: Dp) -> Unit) {
    // fillMaxSize makes the box take all the space its parent allows. maxWidth and maxHeight are
    // the parent's constraints, and content is called again when they change.
    BoxWithConstraints(Modifier.fillMaxSize()) { content(maxWidth, maxHeight) }
}

/** Il marchio dell'app come testo, largo circa [size]. */
@Composable
fun ExperienceBrand(size: Dp, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The Dp number is reused as an sp number: size 100.dp gives 20sp here and 12.5sp for the
        // line below. Because sp follows the user's font scale, the mark is only about size wide.
        Text("SelviTro", color = BkColor.azure2, fontSize = (size.value / 5).sp, fontWeight = FontWeight.Bold)
        Text("Experience", color = BkColor.muted, fontSize = (size.value / 8).sp, fontWeight = FontWeight.SemiBold)
    }
}
