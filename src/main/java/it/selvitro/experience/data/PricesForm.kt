/*
 * Holds the pricing form's inputs as raw text so that partial input can be kept while editing.
 * `of` fills it from an `Offer`, `problem` checks it, and `body` builds the `OfferPricesBody`
 * request. `problem` should run before `body`, because `body` does not report bad input: it drops
 * unparseable tiers and clamps the minimum instead.
 */
package it.selvitro.experience.data

data class PricesForm(
    val sharedEnabled: Boolean,
    val sharedNet: String,
    val sharedSeats: String,
    val privateEnabled: Boolean,
    val tiers: List<Tier>,
    val sharedMin: String =
        "1", // soglia minima di persone (in condiviso); vuoto = 1.
) {
    // minimo in numero intero. Non numerico → 0, e allora la validazione lo segnala.
    val minGuests: Int
        get() = if (sharedMin.isBlank()) 1 else sharedMin.trim().toIntOrNull() ?: 0

    /**
     * Both values are raw text, and `of` uses a blank `Tier` as the row shown when the offer has
     * no tiers.
     */
    data class Tier(val maxGuests: String, val net: String)

    /**
     * Returns the first failing check's message through `t`, or null when the form is valid, so
     * only one problem is shown at a time.
     */
    fun problem(): String? {
        if (sharedEnabled) {
            if ((Money.parse(sharedNet)?.toDouble() ?: 0.0) <= 0.0) return t("Indica il netto a persona.")
            if ((sharedSeats.toIntOrNull() ?: 0) < 1) return t("Indica i posti.")
            val seats = sharedSeats.toIntOrNull() ?: 1
            // A blank minimum counts as 1, so with seats "10", a minimum of "0" or "12" fails
            // while "" passes.
            if (minGuests !in 1..seats) return t("Il minimo di persone va da 1 ai posti del tour condiviso.")
        }
        if (privateEnabled) {
            var last = 0
            for (tier in tiers) {
                val max = tier.maxGuests.toIntOrNull()
                if (max == null || max < 1 || (Money.parse(tier.net)?.toDouble() ?: 0.0) <= 0.0) return t("Ogni fascia ha persone intere e netto positivo.")
                // Maximums must strictly increase, starting above 0: 2, 4, 8 passes, while 2, 2
                // fails at the second tier.
                if (max <= last) return t("Le fasce devono crescere di numero di persone.")
                last = max
            }
        }
        return null
    }

    /** Corpo della richiesta dei prezzi. */
    fun body(): OfferPricesBody {
        // The minimum is clamped into 1..seats when the seats parse, so seats 6 with a minimum of
        // 9 is sent as 6.
        return OfferPricesBody(
            sharedEnabled = sharedEnabled,
            sharedNet = Money.parse(sharedNet),
            sharedSeats = sharedSeats.toIntOrNull(),
            // minimo 1, tetto = posti quando noti
            sharedMinGuests = minGuests.coerceIn(1, (sharedSeats.toIntOrNull()?.coerceAtLeast(1)) ?: minGuests.coerceAtLeast(1)),
            privateEnabled = privateEnabled,
            privateTiers = if (!privateEnabled) emptyList() else tiers.mapNotNull { tier ->
                val max = tier.maxGuests.toIntOrNull()
                val net = Money.parse(tier.net)
                // Tiers whose maximum or net does not parse are dropped silently.
                if (max != null && net != null) PrivateTier(max, net.toDouble()) else null
            },
        )
    }

    companion object {
        /**
         * Missing seats become empty text, a missing minimum becomes "1", and an empty tier list
         * becomes one blank row.
         */
        fun of(o: Offer): PricesForm = PricesForm(
            sharedEnabled = o.sharedEnabled,
            sharedNet = Money.field(o.sharedNet),
            sharedSeats = o.sharedSeats?.toString() ?: "",
            privateEnabled = o.privateEnabled,
            tiers = o.privateTiers.map { Tier(it.maxGuests.toString(), Money.field(it.net)) }
                .ifEmpty { listOf(Tier("", "")) },
            sharedMin = (o.sharedMinGuests ?: 1).toString(),
        )
    }
}
