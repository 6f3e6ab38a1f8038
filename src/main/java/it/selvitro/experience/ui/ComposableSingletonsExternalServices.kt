/*
 * Collects the fixed contents of the external-services screen: azure2 left and right arrows, and
 * the texts of three dialogs. The dialogs cover going beyond the free spots, deleting a service
 * and marking a colleague as paid. Lambdas with a RowScope receiver fit button content slots, and
 * the plain ones fit title, text or icon slots. Each is created once and reused as the same
 * instance.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.experience.data.t

/**
 * Contenuti componibili riusati dalla schermata Servizi esterni: frecce di navigazione e testi
 * dei dialoghi (posti oltre il limite, eliminazione, saldo al collega).
 */
internal object ComposableSingletonsExternalServices {
  /**
   * Draws exactly what cancelDialogButtonText and cancelButtonText draw, but they are separate
   * objects, so editing one leaves the other two unchanged.
   */
  val cancelTextButton: @Composable RowScope.() -> Unit = @Composable {
      Txt(text = t("Annulla"), size = 15, color = BkColor.azure2)
    }

  /**
   * Emits nothing. Passing it fills a required composable slot without drawing any UI.
   */
  val placeholderContent: @Composable () -> Unit = @Composable {
    }

  val cancelDialogButtonText: @Composable RowScope.() -> Unit =
      @Composable {
          Txt(text = t("Annulla"), size = 15, color = BkColor.azure2)
        }

  val deleteButtonText: @Composable RowScope.() -> Unit =
      @Composable {
          Txt(text = t("Elimina"), size = 15, weight = FontWeight.Bold, color = BkColor.danger)
        }

  val overCapacityTitle: @Composable () -> Unit = @Composable {
      Txt(text = t("Vai oltre i posti liberi"), size = 18, weight = FontWeight.Bold, )
    }

  val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
      Txt(text = t("Annulla"), size = 15, color = BkColor.azure2)
    }

  val saveAnywayButtonText: @Composable RowScope.() -> Unit =
      @Composable {
          Txt(text = t("Salva lo stesso"), size = 15, weight = FontWeight.Bold, color = BkColor.azure2)
        }

  /**
   * Both arrows pass a null content description, so they carry no spoken label, and any accessible
   * name must come from the element that wraps them.
   */
  val forwardIcon: @Composable () -> Unit = @Composable {
      Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription =
              null, tint = BkColor.azure2)
    }

  val backIcon: @Composable () -> Unit = @Composable {
      Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription =
              null, tint = BkColor.azure2)
    }

  val deleteServiceTitle: @Composable () -> Unit = @Composable {
      Txt(text = t("Eliminare questo servizio?"), size = 18, weight = FontWeight.Bold, )
    }

  val spotsReleasedText: @Composable () -> Unit = @Composable {
      Txt(text = t("I posti tornano liberi in vendita."), size = 14, color = BkColor.muted)
    }

  val markPaidTitle: @Composable () -> Unit = @Composable {
      Txt(text = t("Segna come saldato"), size = 18, weight = FontWeight.Bold, )
    }

  /**
   * SemiBold rather than Bold, unlike the other confirm labels in this object.
   */
  val paidButtonText: @Composable RowScope.() -> Unit = @Composable {
      Txt(text = t("Ho pagato il collega"), size = 15, weight = FontWeight.SemiBold, color =
              BkColor.azure2)
    }
}
