/*
 * The colours and radius that the v2 components add to the base palette: text on amber and ok
 * fills, a secondary ink, and the corner radius of cards.
 */
package it.selvitro.core.design.v2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Colori dei componenti v2. */
object NccColor {
    /** Testo leggibile su fondo ambra. */
    val amberText = Color(0xFF8A5A00)
    val inkSub = Color(0xFF3D4754)
    /** Testo di conferma, verde. */
    val okInk = Color(0xFF1B7F3B)
    internal val navy = Color(0xFF13294B)
}

/** Raggi degli angoli. */
object NccRadius {
    val card = 16.dp
}
