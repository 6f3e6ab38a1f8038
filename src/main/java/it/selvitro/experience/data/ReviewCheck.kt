package it.selvitro.experience.data

/**
 * Esito di un controllo di inviabilità del rapporto: valore presente e valore richiesto.
 */
data class ReviewCheck(val key: String, val ok: Boolean, val have: Int, val need: Int)
