/*
 * Renders gara cards: GaraTag draws a tinted icon-and-label row, ModePill turns a mode string into
 * a coloured pill, and GaraCardView wraps an NccCard whose border depends on comparing the
 * response deadline with the supplied time.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.experience.data.GaraCard
import it.selvitro.experience.data.GareLogic
import it.selvitro.experience.data.t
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
private fun ModePill(mode: String) = when (mode) {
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
    }
}
