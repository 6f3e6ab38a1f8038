/*
 * Small labels in the colours of a tone: a pill with an optional leading icon, and a notice, a
 * tinted box with an icon and a message.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.fill
import it.selvitro.core.design.ink

/** Etichetta colorata secondo il tono. */
@Composable
fun NccPill(text: String, tone: BkChipTone, leading: ImageVector? = null, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) is a percentage, so both ends are fully round whatever the pill's
    // height; the padding comes after the background, so the fill covers it too.
    Row(
        modifier.background(tone.fill, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes the tone's text colour, so icon and label read as one colour; the 4 dp
        // spacing only appears when the icon is there.
        if (leading != null) Icon(leading, null, Modifier.size(14.dp), tint = tone.ink)
        // maxLines = 1 keeps the pill on a single line, and longer text is clipped rather than
        // wrapped.
        Text(text, color = tone.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Tono di un [NccNotice]. */
enum class NccNoticeTone(internal val tone: BkChipTone, internal val icon: ImageVector) {
    /**
     * Each notice tone pairs a chip tone, which supplies the fill and text colours, with its own
     * icon; only these two tones exist.
     */
    Ok(BkChipTone.Ok, Icons.Filled.CheckCircle),
    Amber(BkChipTone.Amber, Icons.Filled.Info),
}

/** Avviso in un riquadro colorato. */
@Composable
fun NccNotice(tone: NccNoticeTone, text: String, modifier: Modifier = Modifier) {
    // Unlike the pill, a notice takes the full width and wraps its text.
    Row(
        modifier.fillMaxWidth().background(tone.tone.fill, RoundedCornerShape(12.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the text share the tone's ink, drawn on that same tone's fill.
        Icon(tone.icon, null, Modifier.size(18.dp), tint = tone.tone.ink)
        Text(text, color = tone.tone.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
