/*
 * The tones of chips and toasts: each names the colour family a message is drawn in.
 */
package it.selvitro.core.design

/** Tono di un chip o di un avviso. */
enum class BkChipTone { Ok, Amber, Azure, Danger, Muted }
