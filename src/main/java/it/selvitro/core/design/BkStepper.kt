/*
 * The progress of a multi-step form: one bar and label per step, with the steps done and the
 * current one in azure and the ones ahead in grey.
 */
package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Indicatore dei passi; [stepIndex] è il passo corrente, da zero. */
@Composable
fun BkStepper(labels: List<String>, stepIndex: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEachIndexed { i, label ->
            val reached = i <= stepIndex
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Box(
                    Modifier.fillMaxWidth().height(4.dp)
                        .background(if (reached) BkColor.azure2 else BkColor.line, RoundedCornerShape(2.dp)),
                )
                Text(
                    label,
                    color = if (i == stepIndex) BkColor.azure2 else BkColor.muted,
                    fontSize = 11.sp,
                    fontWeight = if (i == stepIndex) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
