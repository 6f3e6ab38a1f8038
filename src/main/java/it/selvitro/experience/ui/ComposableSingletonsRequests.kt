/*
 * Holds the Requests header and the parts of the unavailability dialog: its title, its explanatory
 * text, a cancel label and a danger-coloured confirm label.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.experience.data.t

/**
 * Contenuti componibili riusati dalla schermata Richieste: intestazione e dialogo di
 * indisponibilità per una gara.
 */
internal object ComposableSingletonsRequests {
  val requestsHeader: @Composable () -> Unit = @Composable {
      RootHeader(title = t("Richieste"), )
    }

  val unavailableTitle: @Composable () -> Unit = @Composable {
      Txt(text = t("Non disponibile per questa gara?"), size = 18, weight = FontWeight.Bold, )
    }

  val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
      Txt(text = t("Annulla"), size = 15, color = BkColor.azure2)
    }

  /**
   * Bold and BkColor.danger, while cancelButtonText is regular-weight azure2.
   */
  val unavailableButtonText: @Composable RowScope.() -> Unit =
      @Composable {
          Txt(text = t("Non disponibile"), size = 15, weight = FontWeight.Bold, color = BkColor.danger)
        }

  /**
   * Muted body text at size 14, smaller than the Bold title at size 18.
   */
  val unavailableDescription: @Composable () -> Unit = @Composable {
      Txt(text = t("La struttura riceve le proposte degli altri operatori."), size = 14, color =
              BkColor.muted)
    }
}
