/*
 * A short message drawn over the screen in the colours of its tone. It goes away by itself after
 * a few seconds, or at once when tapped; either way the caller's onDismiss clears it.
 */
package it.selvitro.core.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Messaggio da mostrare e il suo tono. */
data class BkToastData(val message: String, val tone: BkChipTone = BkChipTone.Muted)

/** Quanto resta a schermo un avviso, in millisecondi. */
private const val TOAST_MILLIS = 4000L

/** Avviso breve: niente se [data] è null; si chiude da solo o al tocco. */
@Composable
fun BkToast(data: BkToastData?, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    if (data == null) return
    // Keyed on the data, so a new message starts its own countdown.
    LaunchedEffect(data) {
        delay(TOAST_MILLIS)
        onDismiss()
    }
    Surface(
        modifier = modifier
            .padding(16.dp)
            .fillMaxWidth()
            .testTag("bk-toast")
            .clickable(onClick = onDismiss),
        shape = RoundedCornerShape(14.dp),
        color = data.tone.fill,
        contentColor = data.tone.ink,
        shadowElevation = 6.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(data.message, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.Filled.Close, null, Modifier.size(18.dp))
        }
    }
}
