package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * Corpo della richiesta di salvataggio dei prezzi di un'offerta
 * (modalità shared e private).
 */
@Serializable
data class OfferPricesBody(
    val sharedEnabled: Boolean,
    val sharedNet: Double?,
    val sharedSeats: Int?,
    val sharedMinGuests: Int,
    val privateEnabled: Boolean,
    val privateTiers: List<PrivateTier>,
)
