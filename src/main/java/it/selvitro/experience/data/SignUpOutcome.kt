package it.selvitro.experience.data

/** Esito della registrazione seguita dall'accesso. */
sealed class SignUpOutcome {
    /** Registrato ed entrato. */
    data object LoggedIn : SignUpOutcome()

    /** Registrato, ma l'accesso va fatto più tardi. */
    data object LoginLater : SignUpOutcome()

    /** L'email era già registrata e l'accesso non è riuscito. */
    data class EmailTaken(val message: String) : SignUpOutcome()

    /** Registrazione non riuscita. */
    data class Failed(val message: String) : SignUpOutcome()
}
