/*
 * Supplies the recap's display strings; each getter calls t again on every read, so no translated
 * text is stored.
 */
package it.selvitro.experience.data

/** Parole del riepilogo, esposte alle viste. */
object RecapWords {
    const val VERTICAL = "experience"

    /** "N esperienze" / "1 esperienza", tradotte. */
    fun count(n: Int): String =
        if (n == 1) t("1 esperienza") else tf("%d esperienze", n)

    val sheetIntro: String get() =
        t("Dicci quale esperienza di domani e cosa succede.")

    val pickTitle: String get() = t("Quale esperienza?")
}
