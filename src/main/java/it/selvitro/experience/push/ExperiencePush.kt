/*
 * Keeps the server's record of this device's FCM token in step with login, and creates the
 * high-importance notification channel. register fetches the token through a coroutine adapter
 * over the Play Services Task and remembers it. The messaging service also remembers rotated
 * tokens. unregister removes whatever was last remembered, so it does nothing unless one of those
 * ran first.
 */
package it.selvitro.experience.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import it.selvitro.core.auth.AuthState
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.DemoMode
import it.selvitro.experience.data.t

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Notifiche push FCM. Object che tiene l'ultimo token registrato, usato per toglierlo dal server
 * in [unregister].
 */
object ExperiencePush {

    const val CHANNEL_ID = "bk_experience"

    /**
     * Volatile because it is written from coroutines and service callbacks that may run on
     * different threads.
     */
    @Volatile private var lastToken: String? = null

    fun ensureChannel(context: Context) {
        // Without a NotificationManager no channel is created.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Recreating a channel with an existing ID is harmless, so this can run before every
        // notification.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                t("Richieste e messaggi"),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    /** Registra il token FCM presso il server. No-op in demo, senza login o senza Firebase. */
    suspend fun register(context: Context) {
        if (DemoMode.isActive()) return
        if (ExperienceAppGraph.auth.state.value != AuthState.LoggedIn) return
        // With no initialised Firebase app, FirebaseMessaging.getInstance cannot be used.
        if (FirebaseApp.getApps(context).isEmpty()) return
        runCatching {
            val token = FirebaseMessaging.getInstance().token.await()
            // The token is stored before the server call, so it is remembered even if registration
            // fails.
            lastToken = token
            ExperienceAppGraph.api.registerPushToken(token)
        }
    }

    /** Toglie il registro del token dal server e lo dimentica. No-op in demo. */
    suspend fun unregister() {
        if (DemoMode.isActive()) return
        val token = lastToken ?: return
        runCatching { ExperienceAppGraph.api.removePushToken(token) }
        // The token is forgotten even when removal fails.
        lastToken = null
    }

    internal fun remember(token: String) {
        lastToken = token
    }
}

/** Sospende fino al completamento del [Task]; un Task annullato annulla la coroutine. */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { continuation.resume(it) }
    addOnFailureListener { continuation.resumeWithException(it) }
    // A cancelled Task cancels the coroutine instead of resuming it.
    addOnCanceledListener { continuation.cancel() }
}
