/*
 * The palette of the base design: ink and muted text, lines, card fills and the accent families
 * (azure, amber, ok, danger). Each tone of a chip or toast maps to a text colour and a fill that
 * keep the text readable.
 */
package it.selvitro.core.design

import androidx.compose.ui.graphics.Color

/** Colori di base. */
object BkColor {
    val ink = Color(0xFF1B2430)
    val muted = Color(0xFF5F6B7A)
    val faint = Color(0xFF8D97A5)
    val line = Color(0xFFDDE2E8)
    val line2 = Color(0xFFEEF1F4)
    val card = Color(0xFFFFFFFF)
    val card2 = Color(0xFFF4F6F8)
    val azure = Color(0xFF1E88E5)
    val azure2 = Color(0xFF0B5CAD)
    val amber = Color(0xFFE0A100)
    val amberBg = Color(0xFFFFF4D6)
    val okBg = Color(0xFFE3F5E9)
    val danger = Color(0xFFC62828)
}

/** Colore del testo per un tono. */
internal val BkChipTone.ink: Color
    get() = when (this) {
        BkChipTone.Ok -> Color(0xFF1B7F3B)
        BkChipTone.Amber -> Color(0xFF8A5A00)
        BkChipTone.Azure -> BkColor.azure2
        BkChipTone.Danger -> BkColor.danger
        BkChipTone.Muted -> BkColor.muted
    }

/** Sfondo per un tono. */
internal val BkChipTone.fill: Color
    get() = when (this) {
        BkChipTone.Ok -> BkColor.okBg
        BkChipTone.Amber -> BkColor.amberBg
        BkChipTone.Azure -> Color(0xFFE3EFFB)
        BkChipTone.Danger -> Color(0xFFFDE7E7)
        BkChipTone.Muted -> BkColor.card2
    }
