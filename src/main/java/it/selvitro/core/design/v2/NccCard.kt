/*
 * Card surfaces of the v2 design: a padded card with an optional tint, a group that stacks rows
 * in one card, the small upper-case title above a section, and a thin separator.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

/** Tinta di fondo di una [NccCard]. */
enum class NccCardTint { Plain, Green, Amber }

/** Scheda con bordo sottile e angoli arrotondati. */
@Composable
fun NccCard(
    modifier: Modifier = Modifier,
    tint: NccCardTint = NccCardTint.Plain,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val (fill, edge) = when (tint) {
        NccCardTint.Plain -> BkColor.card to BkColor.line
        NccCardTint.Green -> BkColor.okBg to NccColor.okInk.copy(alpha = 0.35f)
        NccCardTint.Amber -> BkColor.amberBg to BkColor.amber.copy(alpha = 0.5f)
    }
    val shape = RoundedCornerShape(NccRadius.card)
    Column(
        modifier.fillMaxWidth().background(fill, shape).border(1.dp, edge, shape).padding(padding),
        content = content,
    )
}

/** Gruppo di righe in un'unica scheda. */
@Composable
fun NccGroup(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(NccRadius.card)
    Column(
        Modifier.fillMaxWidth().background(BkColor.card, shape).border(1.dp, BkColor.line, shape)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        content = content,
    )
}

/** Titolo di sezione, piccolo e grigio. */
@Composable
fun NccSectionTitle(text: String) {
    Text(
        text,
        Modifier.padding(top = 8.dp, start = 4.dp),
        color = BkColor.muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp,
    )
}

/** Linea di separazione. */
@Composable
fun NccSeparator() {
    HorizontalDivider(color = BkColor.line)
}

