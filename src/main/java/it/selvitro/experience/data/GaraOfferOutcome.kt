package it.selvitro.experience.data

/** Esito di un'offerta su una gara. */
sealed interface GaraOfferOutcome {
    /** Offerta registrata. */
    data class Sent(val offerId: String?) : GaraOfferOutcome
    /** Sotto il prezzo minimo. */
    data class LowPrice(val minNet: Double?) : GaraOfferOutcome
    /** Sopra il tetto massimo. */
    data class AboveCap(val message: String, val maxNet: Double?) : GaraOfferOutcome
    /** Altro rifiuto. */
    data class Refused(val message: String) : GaraOfferOutcome
}
