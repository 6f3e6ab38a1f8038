/*
 * Builds Italian user-facing summary strings for an Offer: its active net prices and, when one
 * applies, a pause or review message. The pause text checks pauseReason first and then status. The
 * outcome overload copies the new status and reason into the offer before reusing that logic.
 */
package it.selvitro.experience.data

object OfferText {

    fun nets(o: Offer): String {
        val parts = buildList {
            if (o.sharedEnabled && o.sharedNet != null) {
                add(tf("Condivisa %@ a persona", Money.euro(o.sharedNet)))
            }
            if (o.privateEnabled) {
                addAll(o.privateTiers.map { tier ->
                    tf("Privata fino a %d: %@", tier.maxGuests, Money.euro(tier.net))
                })
            }
        }
        // This is empty when both modes are off, or when shared has no net and there are no
        // private tiers.
        if (parts.isEmpty()) return t("Nessun prezzo attivo")
        return parts.joinToString(" · ")
    }

    fun pause(o: Offer, outcome: OfferPricesOutcome): String? =
        pause(o.copy(status = outcome.status, pauseReason = outcome.pauseReason))

    fun pause(o: Offer): String? {
        // Known reasons override any status, and unknown reasons fall through to the status check.
        o.pauseReason?.let { reason ->
            when (reason) {
                "price_too_low" -> return t("In pausa: il netto è molto sotto la media della categoria. Correggilo o scrivi a SelviTro.")
                "no_mode_enabled" -> return t("In pausa: attiva condivisa o privata.")
            }
        }
        when (o.status) {
            "paused" -> return t("In pausa da SelviTro.")
            "draft" -> {
                o.pauseReason?.let { reason ->
                    if (reason.startsWith("returned:")) {
                        val note = reason.removePrefix("returned:").trim()
                        // A bare "returned:" prefix yields no message.
                        if (note.isEmpty()) return null
                        return tf("Da rivedere, nota di SelviTro: %@", note)
                    }
                }
                if (o.pauseReason?.startsWith("resubmitted:") == true) {
                    return t("Corretta: SelviTro la ricontrolla prima di metterla online.")
                }
            }
        }
        return null
    }
}
