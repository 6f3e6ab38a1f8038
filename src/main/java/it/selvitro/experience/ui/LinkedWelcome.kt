/*
 * The seen flag is only written by markSeen, so callers show the welcome and then call markSeen to
 * keep shouldShow false for that account afterwards.
 */
package it.selvitro.experience.ui

import android.content.Context
import android.content.SharedPreferences
import it.selvitro.experience.DebugScreen
import it.selvitro.experience.data.Account

/** Decides whether the linked-account welcome is shown, once per account
 *  that has experiences. A non-null DebugScreen.value overrides the check
 *  ("linked" shows it). Per-account seen-flag in SharedPreferences. */
object LinkedWelcome {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("exp.prefs", Context.MODE_PRIVATE)
    /**
     * Accounts with a null email all map to the same key, so they share one seen flag.
     */
    private fun key(a: Account) = "exp.linkedSeen." + (a.email ?: "")

    fun shouldShow(c: Context, a: Account): Boolean {
        val forced = DebugScreen.value
        if (forced != null) return forced == "linked"
        return a.experiences.isNotEmpty() && !prefs(c).getBoolean(key(a), false)
    }
    fun markSeen(c: Context, a: Account) {
        prefs(c).edit().putBoolean(key(a), true).apply()
    }
}
