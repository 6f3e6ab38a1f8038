/*
 * Closed set of sheet states, some carrying the data they need, so a `when` over them needs no
 * else branch.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.Offer

// ── Sheets ────────────────────────────────────────────────────────────────────

internal sealed interface CalSheet {
    data object Close : CalSheet
    /**
     * Holds the offer this sheet works on.
     */
    data class Schedule(val offer: Offer) : CalSheet
    data class External(val target: ExtEditTarget) : CalSheet
    data object Resources : CalSheet
}
