/*
 * Closed set of places a push notification can open; two of them carry an identifier.
 */
package it.selvitro.experience.push

/** Destinazione profonda di una notifica push. */
sealed interface PushRoute {
    data class Chat(val threadId: String) : PushRoute
    data class Gara(val jobId: String) : PushRoute
    data object Requests : PushRoute
    data object Profile : PushRoute
}
