/*
 * Whether a user is signed in on this device, as the sign-in store reports it.
 */
package it.selvitro.core.auth

/** Stato della sessione. */
enum class AuthState {
    /** Nessun utente collegato. */
    LoggedOut,

    /** Un utente collegato, con la sessione salvata sul telefono. */
    LoggedIn,
}
