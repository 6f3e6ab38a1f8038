/*
 * Defines the navigation tabs. Each tab has a string id, one icon for the selected state and one
 * for the unselected state, and a title passed through t.
 */
package it.selvitro.experience.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.outlined.Chat as OutlinedChat
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.CalendarMonth as OutlinedCalendarMonth
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.Person as OutlinedPerson
import androidx.compose.ui.graphics.vector.ImageVector
import it.selvitro.experience.data.t

// Schede della barra di navigazione, con icona selezionata (on) e non selezionata (off).
enum class Tab(val id: String, val on: ImageVector, val off: ImageVector) {
    Today("today", Icons.Filled.Home, Icons.Outlined.OutlinedHome),
    /**
     * Requests uses the same filled Inbox icon in both states, so its icon does not change when it
     * is selected.
     */
    Requests("requests", Icons.Filled.Inbox, Icons.Filled.Inbox),
    Calendar("calendar", Icons.Filled.CalendarMonth, Icons.Outlined.OutlinedCalendarMonth),
    Messages("messages", Icons.AutoMirrored.Filled.Chat, Icons.AutoMirrored.Outlined.OutlinedChat),
    Profile("profile", Icons.Filled.Person, Icons.Outlined.OutlinedPerson);

    /**
     * title is a getter, not a stored field, so t is called on every read rather than once when
     * the enum is created.
     */
    val title: String get() = when (this) {
        Today -> t("Oggi")
        Requests -> t("Richieste")
        Calendar -> t("Calendario")
        Messages -> t("Messaggi")
        Profile -> t("Profilo")
    }
}
