/*
 * Lists the steps of the flow in order and gives each one a title string passed through t. The
 * live flag changes only the title of the final step.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.t

/**
 * Progressione del percorso di creazione (e di aggiornamento di una scheda già attiva). Le due cose
 * usano gli stessi step, ma con una scheda attiva l'ultimo step si chiama diversamente.
 */
enum class WStep {
    Basics,
    Texts,
    Program,
    Included,
    Faq,
    Photos,
    Send;

    /**
     * Checks live first. With live true only Send gets the alternative title, so
     * Photos.title(true) still returns the same text as Photos.title(false).
     */
    fun title(live: Boolean): String = if (live && this == WStep.Send) t("Pubblica le modifiche")
    else when (this) {
        WStep.Basics -> t("Dati di base")
        WStep.Texts -> t("Testi per la ricerca")
        WStep.Program -> t("Programma e punti forti")
        WStep.Included -> t("Incluso, escluso, annullamento")
        WStep.Faq -> t("Domande frequenti")
        WStep.Photos -> t("Foto")
        WStep.Send -> t("Netti e invio")
    }
}
