/*
 * The kinds of experience an operator offers, with the code the server stores and the name shown.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/** Tipologia di esperienza: [raw] è il codice del server. */
@Serializable
enum class ExperienceCategory(val raw: String) {
    GuidedTours("guided_tours"),
    Cooking("cooking"),
    Kayak("kayak"),
    Diving("diving"),
    Snorkeling("snorkeling"),
    Ebike("ebike"),
    Fiat500("fiat500"),
    Trekking("trekking");

    val title: String
        get() = when (this) {
            GuidedTours -> t("Tour guidati")
            Cooking -> t("Corsi di cucina")
            Kayak -> t("Kayak")
            Diving -> t("Immersioni")
            Snorkeling -> t("Snorkeling")
            Ebike -> t("E-bike")
            Fiat500 -> t("Tour in Fiat 500")
            Trekking -> t("Trekking")
        }

    companion object {
        /** La tipologia del codice [raw], o null se sconosciuta. */
        fun of(raw: String?): ExperienceCategory? = entries.firstOrNull { it.raw == raw }
    }
}
