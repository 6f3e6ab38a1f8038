/*
 * Shows an incoming push as a notification and re-registers a rotated FCM token with the server,
 * doing both only while the user is logged in. Both callbacks initialise ExperienceAppGraph before
 * they read auth state or api. For a message, the title and body come from the notification
 * payload if there is one, and otherwise from the data map. The routing keys are copied into a tap
 * intent. Every received message then bumps DataRefresh, even if posting the notification failed.
 */
package it.selvitro.experience.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import it.selvitro.core.auth.AuthState
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.MainActivity
import it.selvitro.experience.R
import it.selvitro.experience.data.DataRefresh
import it.selvitro.experience.data.L10n

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Riceve le push FCM e mostra una notifica; ogni notifica ricevuta aggiorna i dati (bump di [DataRefresh]).
 * [onNewToken] registra il nuovo token presso il server. Entrambi agiscono solo con utente loggato.
 */
class ExperienceMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        ExperienceAppGraph.init(applicationContext)
        // The token is not remembered when logged out, so a later unregister has nothing to
        // remove.
        if (ExperienceAppGraph.auth.state.value != AuthState.LoggedIn) return
        ExperiencePush.remember(token)
        // Failures are swallowed and nothing retries the registration.
        scope.launch { runCatching { ExperienceAppGraph.api.registerPushToken(token) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        ExperienceAppGraph.init(applicationContext)
        if (ExperienceAppGraph.auth.state.value != AuthState.LoggedIn) return
        // This runs before ensureChannel, whose channel name passes through t.
        L10n.load(applicationContext)
        ExperiencePush.ensureChannel(this)

        val data = message.data
        // The ID also serves as the PendingIntent request code. Each notification therefore gets
        // its own PendingIntent, and FLAG_UPDATE_CURRENT cannot overwrite the extras of an older
        // one.
        val notificationId = nextId.incrementAndGet()
        // Tap → apre MainActivity con le chiavi di instradamento di PushRouter presenti nei dati.
        val launch = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Only keys listed by PushRouter are copied, and keys absent from the data are
            // skipped.
            PushRouter.keys.forEach { key -> data[key]?.let { putExtra(key, it) } }
        }
        // The payload body wins, then data["body"], then an empty string.
        val body = message.notification?.body ?: data["body"].orEmpty()
        val notification = NotificationCompat.Builder(this, ExperiencePush.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_experience)
            .setContentTitle(message.notification?.title ?: data["title"] ?: "Nordlight App")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, notificationId, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setAutoCancel(true)
            .build()

        // A failure to post is ignored so that the refresh below still happens.
        runCatching { NotificationManagerCompat.from(this).notify(notificationId, notification) }
        // Ogni push ricevuta forza il refresh dei dati.
        DataRefresh.bump()
    }

    private companion object {
        /**
         * SupervisorJob keeps one failed registration from cancelling later launches. The scope is
         * shared by all service instances.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * The counter starts between 0 and 99999. For example, a clock ending in …12345 makes the
         * first ID 12346.
         */
        val nextId = AtomicInteger((System.currentTimeMillis() % 100_000).toInt())
    }
}
