/*
 * Holds the automatic booking state in Compose-observable fields, so any composable reading them
 * recomposes when they change. load fetches the state and set changes it. Both route success
 * through apply and turn errors into text with DirectSaleText.failure. A null result there means
 * the feature is not available yet and moves phase to Unavailable. The reminder dismissal time is
 * also written to SharedPreferences, so restore must run before reminderVisible can reflect a
 * dismissal from an earlier launch.
 */
package it.selvitro.experience.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// App-level state for automatic booking mode, shared by every surface that
// reads or changes it, so a change made in one is the change the others show.
object DirectSaleStore {

    /**
     * Starts as Loading. Any successful fetch or change sets Ready, and errors set Failed or
     * Unavailable.
     */
    var phase by mutableStateOf(DirectSalePhase.Loading)

    var enabled by mutableStateOf(false)

    var explanation by mutableStateOf<String?>(null)

    var failure by mutableStateOf<String?>(null)

    /**
     * Stays true for the whole of set and is cleared in its finally block, even on an early return
     * or a thrown exception.
     */
    var saving by mutableStateOf(false)

    // When the reminder was last dismissed, as epoch millis, or null when
    // never dismissed.
    var dismissedAt by mutableStateOf<Long?>(null)
        private set

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("exp.prefs", Context.MODE_PRIVATE)

    // Whether the reminder should be shown, derived from the current state.
    fun reminderVisible(): Boolean =
        DirectSaleReminder.visible(phase, enabled, dismissedAt)

    // Reads the stored dismissal, so the reminder state survives relaunches.
    fun restore(c: Context) {
        val stored = prefs(c).getLong(KEY, 0L)
        // getLong returns the 0 default when the key is absent, so zero or any non-positive value
        // reads as never dismissed.
        dismissedAt = if (stored > 0L) stored else null
    }

    // Records the dismissal and persists it.
    fun dismissReminder(c: Context) {
        val now = System.currentTimeMillis()
        dismissedAt = now
        // The field is set before the asynchronous apply() write, so the reminder hides at once
        // even before the value reaches disk.
        prefs(c).edit().putLong(KEY, now).apply()
    }

    suspend fun load(api: ApiClient) {
        attempt { api.directBooking() }
            .onSuccess { apply(it) }
            .onFailure {
                // A null detail marks the feature unavailable whatever the current phase is.
                val detail = DirectSaleText.failure(it)
                if (detail == null) {
                    phase = DirectSalePhase.Unavailable
                } else if (phase != DirectSalePhase.Ready) {
                    // Skipped when already Ready, so a failed refresh after a good load keeps
                    // showing the last known state instead of Failed.
                    failure = detail
                    phase = DirectSalePhase.Failed
                }
            }
    }

    // Returns the failure to show, or null when the change applied.
    suspend fun set(on: Boolean, api: ApiClient): String? {
        saving = true
        try {
            // Unlike load, a displayable failure is only returned and leaves phase alone; only the
            // not-available case changes phase.
            attempt { api.setDirectBooking(on) }
                .onSuccess { apply(it); return null }
                .onFailure {
                    return DirectSaleText.failure(it)
                        ?: run {
                            phase = DirectSalePhase.Unavailable
                            t("Non ancora disponibile: a breve potrai attivarla da qui.")
                        }
                }
        } finally {
            saving = false
        }
        return null
    }

    // An empty or missing explanation leaves the previous one in place.
    private fun apply(state: DirectBookingState) {
        enabled = state.isOn
        state.explanation?.takeIf { it.isNotEmpty() }?.let { explanation = t(it) }
        // A success clears any earlier failure text, for example after phase was Failed.
        failure = null
        phase = DirectSalePhase.Ready
    }

    private const val KEY = "exp.directSaleReminderDismissedAt"
}
