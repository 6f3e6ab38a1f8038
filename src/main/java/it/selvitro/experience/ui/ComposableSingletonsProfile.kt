/*
 * Keeps the Profile header, the title and buttons of the account-deletion dialog, and a removal
 * icon as lambdas created once and reused.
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
 * Contenuti componibili riusati dalla schermata Profilo: intestazione, dialogo di eliminazione
 * dell'account e icona di rimozione.
 */
internal object ComposableSingletonsProfile {
  val profileHeader: @Composable () -> Unit = @Composable {
      RootHeader(title = t("Profilo"), )
    }

  val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
      Txt(text = t("Annulla"), size = 15, color = BkColor.azure2)
    }

  /**
   * Bold BkColor.danger sets the permanent-delete label apart from the regular azure2 cancel label
   * above.
   */
  val deletePermanentlyButtonText: @Composable RowScope.() -> Unit =
      @Composable {
          Txt(text = t("Elimina definitivamente"), size = 15, weight = FontWeight.Bold, color =
                  BkColor.danger)
        }

  val deleteAccountTitle: @Composable () -> Unit = @Composable {
      Txt(text = t("Eliminare l'account?"), size = 18, weight = FontWeight.Bold, )
    }

  /**
   * Decorative icon in BkColor.danger with a null content description, so accessibility services
   * skip it. ComposableSingletonsWizard defines an identical one as a separate instance.
   */
  val removeIcon: @Composable () -> Unit = @Composable {
      Icon(imageVector = Icons.Filled.RemoveCircleOutline, contentDescription = null,
          tint = BkColor.danger)
    }
}
