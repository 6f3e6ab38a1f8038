package it.selvitro.experience.data

import kotlinx.serialization.Serializable

// A service booking with optional supplier and external-operator details,
// guest contact data and its settlement ledger.
@Serializable
data class ExtService(
    val id: String,
    val date: String,
    val time: String,
    val offerId: String? = null,
    val experienceTitle: String? = null,
    val mode: String,
    val guests: Int,
    val takesSeats: Boolean,
    val channel: String,
    val supplierId: String? = null,
    val supplierName: String? = null,
    val supplierSettledAt: String? = null,        // settlement flag for the supplier
    val externalOperatorId: String? = null,
    val externalOperatorName: String? = null,
    val externalOperatorCost: Double? = null,
    val externalOperatorSettledAt: String? = null,// settlement flag for the external operator
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestEmail: String? = null,
    val price: Double,
    val balanceAmount: Double? = null,
    val margin: Double,
    val ledger: ExtLedger,
    val notes: String? = null
)
