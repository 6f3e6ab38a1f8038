/*
 * Formats booking sheet values: language codes to flagged labels, minutes to short duration text,
 * and which request states count as open. Unknown or missing input yields null or false.
 */
package it.selvitro.experience.data

object BookingSheetLogic {
    fun languageLabel(code: String?): String? = when (code) {
        "it" -> "🇮🇹 ${t("Italiano")}"
        "en" -> "🇬🇧 ${t("Inglese")}"
        "fr" -> "🇫🇷 ${t("Francese")}"
        "de" -> "🇩🇪 ${t("Tedesco")}"
        "es" -> "🇪🇸 ${t("Spagnolo")}"
        else -> null
    }

    /** Durata "2 h 30 min", "2 h", "45 min". */
    fun duration(minutes: Int?): String? {
        // Null, zero and negative minutes give null rather than "0 min".
        if (minutes == null || minutes <= 0) return null
        // For 150, h is 2 and m is 30.
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h == 0 -> "$m min"
            m == 0 -> "$h h"
            else -> "$h h $m min"
        }
    }

    fun opens(state: RequestState): Boolean = when (state) {
        RequestState.Open, RequestState.AwaitingDeposit, RequestState.Confirmed -> true
        else -> false
    }
}
