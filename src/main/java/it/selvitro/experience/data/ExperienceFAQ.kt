package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/** Domanda frequente di una scheda: domanda e risposta. */
@Serializable
data class ExperienceFAQ(val q: String, val a: String)
