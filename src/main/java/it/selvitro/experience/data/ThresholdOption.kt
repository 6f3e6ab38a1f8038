/*
 * Offers fixed time thresholds, each stored as a number of hours, with a display title and a
 * lookup that snaps any hour count to the closest option.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

@Serializable
enum class ThresholdOption(val hours: Int) {
    H24(24), H48(48), H72(72), D7(168), D14(336), D30(720);

    val title: String
        get() = when (this) {
            H24 -> t("24 ore")
            H48 -> t("48 ore")
            H72 -> t("72 ore")
            D7 -> t("7 giorni")
            D14 -> t("14 giorni")
            D30 -> t("30 giorni")
        }

    companion object {
        /**
         * Picks the smallest absolute distance; on a tie minBy keeps the earlier entry, so 36
         * gives H24, and 100 gives H72 (distance 28, against 68 for D7).
         */
        fun nearest(hours: Int): ThresholdOption =
            entries.minBy { kotlin.math.abs(it.hours - hours) }
    }
}
