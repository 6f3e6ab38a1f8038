/*
 * Holds the server's per-vertical sale flags; every field has a default, so absent JSON keys still
 * decode.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

// Direct sale toggle state. The sale is on only when the experience flag is
// explicitly true; a missing flag reads as off.
@Serializable
data class DirectBookingState(
    val enabled: Map<String, Boolean> = emptyMap(),
    val explanation: String? = null,
    val serverNow: String? = null,
) {
    val isOn: Boolean get() = enabled[VERTICAL] == true

    companion object {
        /**
         * Must match the key that DirectBookingPatch writes under `enabled`.
         */
        const val VERTICAL = "experience"
    }
}
