/*
 * Keeps one lambda that draws nothing, used to fill a composable slot without any UI.
 */
package it.selvitro.experience.ui

import androidx.compose.runtime.Composable

/**
 * Contenuti componibili riusati dalla schermata di accesso e onboarding.
 */
internal object ComposableSingletonsLoginOnboarding {
  val emptyContent: @Composable () -> Unit = @Composable {
    }
}
