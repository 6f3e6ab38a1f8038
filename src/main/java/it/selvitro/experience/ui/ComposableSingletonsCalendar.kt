/*
 * Holds one composable lambda, built once and reused, that draws the Calendar root header through
 * RootHeader.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.Composable
import it.selvitro.experience.data.t

/**
 * Contenuti componibili riusati dalla schermata Calendario.
 */
internal object ComposableSingletonsCalendar {
  val calendarTitle: @Composable () -> Unit = @Composable {
      RootHeader(title = t("Calendario"), )
    }
}
