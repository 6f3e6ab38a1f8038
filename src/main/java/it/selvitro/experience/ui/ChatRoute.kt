package it.selvitro.experience.ui

/** Percorso del flusso-chat: [threadId] può essere null. */
data class ChatRoute(val threadId: String?, val title: String)
