/*
 * Defines the errors the HTTP layer raises. Each subclass fixes its user-facing text when it is
 * built, and userMessage returns that text unchanged.
 */
package it.selvitro.experience.data

/** Errori del client HTTP. */
sealed class ApiError(message: String) : Exception(message) {
    /** Sessione non valida. */
    class Unauthorized : ApiError(t("Sessione scaduta, effettua di nuovo l'accesso."))

    /** Errore HTTP, con il messaggio del server se presente. */
    class Http(val status: Int, val code: String?, serverMessage: String?) :
        ApiError(serverMessage?.takeIf { it.isNotEmpty() } ?: when (status) {
            // A non-empty server message always wins. Only a null or empty one lets the status
            // choose: 404 with "" gives the not-found text, and 500 gives the generic one.
            403 -> t("Non sei autorizzato a questa azione.")
            404 -> t("Risorsa non trovata.")
            429 -> t("Troppe richieste, riprova tra poco.")
            else -> t("Errore del server, riprova.")
        })

    /** Risposta non decodificabile. */
    class Decoding(val detail: String) :
        ApiError(t("Errore nella lettura della risposta."))

    /** Nessuna connessione di rete. */
    class Offline : ApiError(t("Nessuna connessione a internet."))
}
