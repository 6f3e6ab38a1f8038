/*
 * Holds one lambda, built once, that draws the Messages root header through RootHeader.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.Composable
import it.selvitro.experience.data.t

/**
 * Contenuti componibili riusati dalla schermata Messaggi.
 */
internal object ComposableSingletonsMessages {
  val messagesHeader: @Composable () -> Unit = @Composable {
      RootHeader(title = t("Messaggi"), )
    }
}
