/*
 * Serializable record of one accounting service entry, holding its amounts, avere/dare values,
 * margin and supplier and external operator open flags.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * Only time, counterpart and guests default to null, so decoding fails if any other field is
 * missing.
 */
@Serializable
data class AccountingService(
    val id: String,
    val source: String,
    val date: String,
    val time: String? = null,
    val title: String,
    val counterpart: String? = null,
    val guests: Int? = null,
    val price: Double, val collected: Double,
    val avere: Double, val dare: Double, val externalOperatorCost: Double, val margin: Double,
    val supplierOpen: Boolean, val externalOperatorOpen: Boolean,
)
