/*
 * Serializable record holding three amounts and two collection-status flags.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
data class ExtLedger(val incasso: Double, val avere: Double, val dare: Double, val riscosso: Boolean, val incassato: Boolean)
