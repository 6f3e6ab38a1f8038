/*
 * Holds the sheet wizard's dialog for leaving without saving (its title, warning text, and cancel
 * and exit labels) plus a removal icon, each built once and reused.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.experience.data.t

/**
 * Contenuti componibili riusati dal wizard della scheda: dialogo di uscita senza salvare e
 * icona di rimozione.
 */
internal object ComposableSingletonsWizard {
  val exitTitle: @Composable () -> Unit = @Composable {
      Txt(text = t("Esci dalla scheda?"), size = 18, weight = FontWeight.Bold, )
    }

  val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
      Txt(text = t("Annulla"), size = 15, color = BkColor.azure2)
    }

  /**
   * Exit is Bold BkColor.danger and cancel is regular azure2, so the label that loses unsaved
   * changes stands out.
   */
  val exitButtonText: @Composable RowScope.() -> Unit = @Composable {
      Txt(text = t("Esci"), size = 15, weight = FontWeight.Bold, color = BkColor.danger)
    }

  val exitDescription: @Composable () -> Unit = @Composable {
      Txt(text = t("Le modifiche non salvate si perdono."), size = 14, color = BkColor.muted)
    }

  /**
   * Identical to ComposableSingletonsProfile.removeIcon but a separate instance. The null content
   * description keeps it silent for accessibility services.
   */
  val removeIcon: @Composable () -> Unit = @Composable {
      Icon(imageVector = Icons.Filled.RemoveCircleOutline, contentDescription = null,
          tint = BkColor.danger)
    }
}
