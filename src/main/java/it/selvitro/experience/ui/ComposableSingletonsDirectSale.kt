/*
 * Groups the fixed parts of the direct-sale activation dialog: a close icon, the title, the
 * explanatory text and the dismiss and confirm labels. Each lambda is built once, when the object
 * is first used, so every screen that passes one hands Compose the same instance.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.experience.data.t

/**
 * Contenuti componibili riusati dalla schermata Vendita immediata: dialogo di attivazione,
 * pulsanti e icona di chiusura.
 */
internal object ComposableSingletonsDirectSale {
  /**
   * Decorative icon: a null content description means accessibility services do not announce it.
   * The size is fixed at 18 dp instead of the default icon size.
   */
  val closeIcon: @Composable () -> Unit = @Composable {
      Icon(modifier = Modifier.size(size = 18.dp), imageVector = Icons.Filled.Close, contentDescription =
              null, tint = BkColor.muted)
    }

  val activateTitle: @Composable () -> Unit = @Composable {
      Txt(text = t("Attivi la vendita immediata?"), size = 18, weight = FontWeight.Bold, )
    }

  val activateDescription: @Composable () -> Unit = @Composable {
      Txt(text =
          t("I clienti e le strutture partner potranno prenotare e pagare subito le tue esperienze nei posti liberi, senza chiederti conferma. Puoi spegnerla quando vuoi dal Profilo."),
          size = 14, color = BkColor.muted)
    }

  val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
      Txt(text = t("Annulla"), size = 15, color = BkColor.azure2)
    }

  val activateButtonText: @Composable RowScope.() -> Unit =
      @Composable {
          Txt(text = t("Attiva"), size = 15, weight = FontWeight.Bold, color = BkColor.azure2)
        }

  /**
   * Same text and weight as activateButtonText but in BkColor.azure instead of azure2, so the two
   * are not interchangeable.
   */
  val activateButtonAzureText: @Composable RowScope.() -> Unit =
      @Composable {
          Txt(text = t("Attiva"), size = 15, weight = FontWeight.Bold, color = BkColor.azure)
        }
}
