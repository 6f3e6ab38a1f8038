/*
 * Maps automatic booking state and request errors to user-facing text, each passed through t. The
 * null result from failure is the signal DirectSaleStore uses to mark the feature Unavailable.
 */
package it.selvitro.experience.data

import java.io.IOException

object DirectSaleText {

    // User-facing copy for the current state of automatic booking.
    fun status(on: Boolean): String =
        if (on) {
            t("Attiva: i clienti e le strutture partner prenotano e pagano subito, senza chiederti conferma.")
        } else {
            t("Spenta: ogni richiesta ti arriva da confermare.")
        }

    // What to show for a failed fetch or a failed change, or null when the
    // feature is not available yet.
    fun failure(e: Throwable): String? {
        // HTTP errors are handled first. For example, 404 gives null, 429 gives the rate message,
        // and 500 falls through to the generic server message.
        if (e is ApiError.Http) {
            // 503, "not_ready" and 404 mean the feature is not available yet.
            if (e.status == 503 || e.code == "not_ready" || e.status == 404) return null
            if (e.status == 429) return t("Troppe richieste, riprova tra poco.")
            // 400 and 403 get their own message, anything else just says to retry.
            if (e.status == 400) return t("Valore non valido, riprova.")
            if (e.status == 403) return t("Non sei autorizzato a questa azione.")
            return t("Errore del server, riprova.")
        }
        // I/O failures outside the HTTP error type are shown as no connection; any other throwable
        // uses its userMessage.
        if (e is IOException) return t("Nessuna connessione a internet.")
        return e.userMessage()
    }
}
