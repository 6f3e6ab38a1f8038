/*
 * An optional scenario name for the whole app, taken from the launch intent: screens that know a
 * scenario (the login's onboarding, the linked-account welcome) start from it.
 */
package it.selvitro.experience

/** Scenario di debug richiesto all'avvio, o null. */
object DebugScreen {
    /** Chiave dell'extra dell'intent di avvio che porta lo scenario. */
    const val EXTRA = "debugScreen"

    @Volatile
    var value: String? = null
}
