/*
 * Holds two lambdas that draw nothing. They are separate instances, so each can fill its own slot.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.Composable

/**
 * Contenuti componibili vuoti riusati dalla radice dell'app.
 */
internal object ComposableSingletonsRoot {
  val firstEmptyContent: @Composable () -> Unit = @Composable {
    }

  val secondEmptyContent: @Composable () -> Unit = @Composable {
    }
}
