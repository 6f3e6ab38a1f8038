package it.selvitro.experience.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.experience.data.t

/**
 * Contenuti componibili riusati dalla schermata Partenze: titolo e pulsanti del dialogo di
 * annullamento di una partenza condivisa.
 */
internal object ComposableSingletonsDepartures {
  /**
   * Keeps the title and button contents of the dialog for cancelling a shared departure as lambdas
   * created once, so callers pass the same instances on every recomposition.
   */
  val cancelSharedDepartureTitle: @Composable () -> Unit = @Composable {
      Txt(text = t("Annulli questa partenza condivisa?"), size = 18, weight = FontWeight.Bold, )
    }

  /**
   * The RowScope receiver fits a button's row content slot; this label is Bold in BkColor.danger,
   * unlike the regular azure2 dismiss label below.
   */
  val cancelDateLabel: @Composable RowScope.() -> Unit =
      @Composable {
          Txt(text = t("Annullo la data"), size = 15, weight = FontWeight.Bold, color =
                  BkColor.danger)
        }

  val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
      Txt(text = t("Annulla"), size = 15, color = BkColor.azure2)
    }
}
