/*
 * Pure check combining load phase, sale flag and last dismissal time.
 */
package it.selvitro.experience.data

// Decides whether the direct sale reminder is shown.
object DirectSaleReminder {
    const val QUIET_MS = 7 * 24 * 60 * 60 * 1000L

    // Shown only when ready, sale off, and (if ever dismissed) dismissed at
    // least QUIET_MS before `now`. Loading, Unavailable and Failed never show.
    fun visible(phase: DirectSalePhase, enabled: Boolean, dismissedAt: Long?, now: Long = System.currentTimeMillis()): Boolean {
        if (phase != DirectSalePhase.Ready || enabled) return false
        if (dismissedAt == null) return true
        // Seven days is 604,800,000 ms, so a dismissal at 0 reappears once now reaches that value.
        return now - dismissedAt >= QUIET_MS
    }
}
