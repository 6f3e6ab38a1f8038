/*
 * Builds user-facing text for guest counts and over-capacity warnings, and normalizes typed clock
 * times; the helpers share no state.
 */
package it.selvitro.experience.data

object ExtLogic {
    fun people(n: Int): String =
        if (n == 1) t("1 persona") else tf("%d persone", n)

    /** Normalizza un orario "H:MM" o "H.MM" (minuti a 2 cifre) in "HH:MM"; null se non valido. */
    fun time(text: String): String? {
        val s = text.trim()
        val norm = s.replace(".", ":")  // sanitizza "14.30" → "14:30"
        val parts = norm.split(":")
        if (parts.size != 2) return null
        val hh = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val mmStr = parts.getOrNull(1) ?: return null
        // Minutes need exactly two digits, so "9.5" is rejected while "9.05" becomes "09:05".
        if (mmStr.length != 2) return null
        val mm = mmStr.toIntOrNull() ?: return null
        if (hh !in 0..23 || mm !in 0..59) return null
        return "%02d:%02d".format(hh, mm)
    }

    fun overCapacityText(mode: String, time: String, guests: Int, seatsFree: Int?): String =
        if (mode == "shared" && seatsFree != null)
            tf("Alle %@ restano %d posti liberi e tu ne aggiungi %d. Sul sito quella partenza risulterà completa.", time, seatsFree, guests)
        else
            tf("Alle %@ non hai più una risorsa libera: questo servizio si sovrappone a un altro.", time)
}
