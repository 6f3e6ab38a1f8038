/*
 * Holds the title and the two button labels of the low-price warning dialog as lambdas built once
 * and shared.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.experience.data.t

/**
 * Contenuti componibili riusati dalla schermata Gare: dialogo di avviso sul prezzo molto basso.
 */
internal object ComposableSingletonsGare {
  val lowPriceTitle: @Composable () -> Unit = @Composable {
      Txt(text = t("Prezzo molto basso"), size = 18, weight = FontWeight.Bold, )
    }

  /**
   * Both labels use azure2, so only the weight tells the correcting choice from the confirming
   * one: normal here and Bold in confirmPriceButtonText.
   */
  val correctButtonText: @Composable RowScope.() -> Unit = @Composable {
      Txt(text = t("Correggo"), size = 15, color = BkColor.azure2)
    }

  val confirmPriceButtonText: @Composable RowScope.() -> Unit =
      @Composable {
          Txt(text = t("Confermo il prezzo"), size = 15, weight = FontWeight.Bold, color =
                  BkColor.azure2)
        }
}
