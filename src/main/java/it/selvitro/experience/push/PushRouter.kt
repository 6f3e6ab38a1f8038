/*
 * Turns push data maps into a typed PushRoute and keeps at most one route waiting in a StateFlow.
 * open replaces any earlier pending route and consume clears it, so a collector sees the same
 * route until consume is called. parse has no side effects: it does not set the pending route, so
 * the caller must pass its result to open.
 */
package it.selvitro.experience.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Deep-link delle notifiche push. [keys] elenca le chiavi data riconosciute; [pending] espone
 * la rotta in attesa di essere aperta.
 */
object PushRouter {
    val keys = listOf("screen", "requestId", "threadId", "bookingRef", "experienceId", "type", "jobId")
    /**
     * Identifiers must be 1 to 64 ASCII letters, digits or hyphens, and this same pattern checks
     * both jobId and threadId.
     */
    private val idPattern = Regex("^[A-Za-z0-9-]{1,64}$")

    private val _pending = MutableStateFlow<PushRoute?>(null)
    val pending: StateFlow<PushRoute?> = _pending.asStateFlow()

    /** Mappa i data del push in una rotta typed. null = nessuna rotta. */
    fun parse(data: Map<String, String>): PushRoute? {
        // Gara notificata: type/screen=gara (o alias gare) + jobId → apre la gara.
        // Se manca un jobId valido cade sulle richieste.
        if (data["type"] == "gara" || data["screen"] == "gara" || data["screen"] == "gare") {
            val jobId = data["jobId"]
            // A gara key always yields a route. For example, jobId "a_1" fails on the underscore
            // and gives Requests, not null.
            return if (jobId != null && idPattern.matches(jobId)) PushRoute.Gara(jobId) else PushRoute.Requests
        }
        // Reached only when no gara key matched. For a chat, a missing or invalid threadId returns
        // null rather than Requests.
        return when (data["screen"]) {
            "chat" -> data["threadId"]?.takeIf { idPattern.matches(it) }?.let { PushRoute.Chat(it) }
            "richieste" -> PushRoute.Requests
            "experience" -> PushRoute.Profile
            else -> null
        }
    }

    fun open(route: PushRoute) { _pending.value = route }

    /** Consuma la rotta pendente. */
    fun consume() { _pending.value = null }
}
