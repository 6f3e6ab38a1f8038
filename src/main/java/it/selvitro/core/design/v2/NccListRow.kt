/*
 * One row of a group: a leading tile with an icon, a title, optional trailing content and a
 * chevron when the row can be tapped.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

/** Elemento iniziale di una [NccListRow]. */
sealed interface NccLeading {
    /** Icona su un riquadro tinto. */
    data class Tile(val icon: ImageVector, val tint: Color) : NccLeading
}

/** Riga di un gruppo; con [onClick] è toccabile e mostra la freccia se [chevron]. */
@Composable
fun NccListRow(
    leading: NccLeading,
    title: String,
    chevron: Boolean,
    trailing: (@Composable () -> Unit)?,
    onClick: (() -> Unit)?,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (leading) {
            is NccLeading.Tile -> Box(
                Modifier.size(32.dp).background(leading.tint.copy(alpha = 0.12f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(leading.icon, null, Modifier.size(18.dp), tint = leading.tint) }
        }
        Text(title, Modifier.weight(1f), color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        trailing?.invoke()
        if (chevron) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = BkColor.faint)
    }
}
