/*
 * Holds two lambdas that draw nothing. They are separate instances, so each can fill its own slot.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.Composable

/**
 * Contenuti componibili vuoti riusati dalla radice dell'app.
 */
internal object ComposableSingletonsRoot {
  val emptyTopBar: @Composable () -> Unit = @Composable {
    }

  val emptyDismissButton: @Composable () -> Unit = @Composable {
    }
}
