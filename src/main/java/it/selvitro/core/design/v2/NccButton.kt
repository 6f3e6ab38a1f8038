/*
 * The app's button: a full-width control in one of the styles below, with an optional leading
 * icon. While loading it shows a spinner in place of the icon and takes no taps; a disabled button
 * is drawn faded and takes none either. A selected outline button is filled with its own colour.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.selected as selectedState
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

/** Stile di un [NccButton]. */
enum class NccButtonStyle { Navy, Azure, Outline, Text, Destructive, DestructiveOutline }

/** Pulsante a tutta larghezza. */
@Composable
fun NccButton(
    text: String,
    style: NccButtonStyle = NccButtonStyle.Navy,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // Filled styles put white text on their colour; the others draw text and border in it.
    val tint = when (style) {
        NccButtonStyle.Navy -> NccColor.navy
        NccButtonStyle.Azure -> BkColor.azure2
        NccButtonStyle.Outline, NccButtonStyle.Text -> BkColor.azure2
        NccButtonStyle.Destructive, NccButtonStyle.DestructiveOutline -> BkColor.danger
    }
    val filled = style == NccButtonStyle.Navy || style == NccButtonStyle.Azure || style == NccButtonStyle.Destructive
    val fill = when {
        filled -> tint
        selected -> tint.copy(alpha = 0.12f)
        else -> Color.Transparent
    }
    val ink = if (filled) Color.White else tint
    // Disabled keeps the colour family but fades it; a selected button stays readable.
    val fadedInk = if (selected) ink else ink.copy(alpha = 0.45f)
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { selectedState = selected },
        enabled = enabled && !loading,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = fill,
            contentColor = ink,
            disabledContainerColor = if (filled) fill.copy(alpha = 0.35f) else fill,
            disabledContentColor = if (filled) Color.White.copy(alpha = 0.85f) else fadedInk,
        ),
        border = if (style == NccButtonStyle.Outline || style == NccButtonStyle.DestructiveOutline) {
            BorderStroke(1.dp, if (enabled) tint else tint.copy(alpha = 0.4f))
        } else null,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), LocalContentColor.current, strokeWidth = 2.dp)
        } else if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
        }
        if (loading || icon != null) Spacer(Modifier.width(8.dp))
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
