/*
 * Text typed into the service form, kept as strings until converted. The order of use is problem()
 * first, then body() only when it returns null, because body() quietly substitutes defaults for
 * unparseable input. of() goes the other way and fills the form from a saved service so it can be
 * edited.
 */
package it.selvitro.experience.data

/**
 * I dati scritti nel modulo prima di diventare un servizio.
 *
 * Quasi tutto e' testo, come si conviene in un modulo. Decide
 * [problem] se i dati bastano.
 */
data class ExtForm(
    val offerId: String = "",
    val date: String = Dates.today(),
    val time: String = "",
    val mode: String = "shared",
    val guests: String = "2",
    val supplierId: String = "",

    val operatorId: String = "",
    val cost: String = "",

    val guestName: String = "",
    val guestPhone: String = "",
    val guestEmail: String = "",

    val price: String = "",
    val balance: String = "",
    val notes: String = ""
) {
    /** Il primo problema del modulo, gia' tradotto, oppure null se e' tutto a posto. */
    fun problem(): String? {
        if (offerId.isEmpty()) return t("Scegli l'esperienza.")
        // The time must be accepted by ExtLogic.time, the same parser body() uses to normalize it.
        if (ExtLogic.time(time) == null) return t("Scrivi l'ora come 10:00.")

        val people = guests.trim().toIntOrNull()
        // The count is trimmed first, so " 3 " passes, while "0", "501" and "abc" all fail.
        if (people == null || people !in 1..500) return t("Indica quante persone, da 1 a 500.")

        // An unparseable price turns into -1.0, so a missing price and a negative one get the same
        // message, and 0 is accepted.
        if ((Money.parse(price) ?: -1.0) < 0) return t("Indica il prezzo.")
        // The balance is optional: a blank value skips the check, and anything else must parse to
        // at least zero.
        if (balance.isNotBlank() && (Money.parse(balance) ?: -1.0) < 0)
            return t("L'importo da incassare non è valido.")

        // Il costo si controlla solo se e' indicato un collega e il campo non e' vuoto.
        if (operatorId.isNotEmpty() && cost.isNotBlank()
            && (Money.parse(cost) ?: -1.0) < 0
        ) return t("Il costo del collega non è valido.")

        // Null means body() can build the service without falling back on defaults.
        return null
    }

    /** Testo libero: vuoto significa "non c'è", mai una stringa vuota. */
    private fun String?.text(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    fun body(confirm: Boolean = false): ExtServiceBody {
        // If the time can't be parsed, the raw text is sent unchanged.
        val normalizedTime = ExtLogic.time(time) ?: time

        // Unparseable guests become 1 and price becomes 0.0, and the operator cost is dropped when
        // no colleague is chosen.
        return ExtServiceBody(
            offerId = offerId,
            date = date,
            time = normalizedTime,
            mode = mode,
            guests = guests.trim().toIntOrNull() ?: 1,
            supplierId = supplierId.takeIf { it.isNotEmpty() },
            externalOperatorId = operatorId.takeIf { it.isNotEmpty() },
            externalOperatorCost = if (operatorId.isNotEmpty()) Money.parse(cost) else null,
            guestName = guestName.text(),
            guestPhone = guestPhone.text(),
            guestEmail = guestEmail.text(),
            price = Money.parse(price) ?: 0.0,
            balanceAmount = Money.parse(balance),
            notes = notes.text(),
            confirmOverbook = confirm
        )
    }

    /**
     * Absent optional values become empty strings, and amounts are formatted with Money.field.
     */
    companion object {
        /** Da un servizio esistente. */
        fun of(s: ExtService) = ExtForm(
            offerId = s.offerId.orEmpty(),
            date = s.date,
            time = s.time,
            mode = s.mode,
            guests = s.guests.toString(),
            supplierId = s.supplierId.orEmpty(),
            operatorId = s.externalOperatorId.orEmpty(),
            cost = Money.field(s.externalOperatorCost),
            guestName = s.guestName.orEmpty(),
            guestPhone = s.guestPhone.orEmpty(),
            guestEmail = s.guestEmail.orEmpty(),
            price = Money.field(s.price),
            balance = Money.field(s.balanceAmount),
            notes = s.notes.orEmpty()
        )
    }
}
