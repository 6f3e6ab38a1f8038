/*
 * Holds one month's accounting totals, with per-service lines and balances grouped by supplier and
 * by external operator, as one serializable value.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization requires every property type here, including the nested list element
 * types, to be serializable too.
 */
@Serializable
data class AccountingMonth(
    val month: String,
    val count: Int,
    val price: Double,
    val collected: Double,
    /** Credito */
    val avere: Double,
    /** Debito */
    val dare: Double,
    /** Costi operatori esterni */
    val externalOperatorCost: Double,
    val margin: Double,
    val services: List<AccountingService>,
    val bySupplier: List<SupplierBalance>,
    val byExternalOperator: List<ColleagueBalance>
)
