/*
 * Holds button labels shared by the dialogs of the base components. Unlike the screen-specific
 * holders, this object is public, so code outside the module can reach it.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.experience.data.t

/**
 * Testi dei pulsanti riusati dai dialoghi dei componenti di base.
 */
object ComposableSingletonsKit {
  val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
      Txt(text = t("Annulla"), size = 15, color = BkColor.azure2)
    }

  /**
   * Same text and style as cancelButtonText, but a distinct instance.
   */
  val cancelDialogButtonText: @Composable RowScope.() -> Unit =
      @Composable {
          Txt(text = t("Annulla"), size = 15, color = BkColor.azure2)
        }

  val okButtonText: @Composable RowScope.() -> Unit = @Composable {
      Txt(text = t("OK"), size = 15, weight = FontWeight.SemiBold, color = BkColor.azure2)
    }
}
