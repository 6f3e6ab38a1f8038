package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/** Una riga del riepilogo. */
@Serializable
data class RecapService(
    val id: String,
    val vertical: String? = null,
    val time: String? = null,
    val title: String? = null,
    val lines: List<String>? = null,
    val net: Double? = null,
    val toCollect: Double? = null,
    val moneyLine: String? = null,
    val pickLabel: String? = null,
    val pickSub: String? = null
)
