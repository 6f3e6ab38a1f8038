/*
 * Renders one card for an offer the user made in a gara, showing its title, status pill, net
 * amount, an optional maximum net and a note that depends on the status. GareLogic supplies the
 * status label, tone and loss text, Money.euro formats amounts, and every fixed string is passed
 * through t().
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccPill
import it.selvitro.experience.data.GareLogic
import it.selvitro.experience.data.Money
import it.selvitro.experience.data.MyGaraOffer
import it.selvitro.experience.data.t

// Card for one of the user's gara offers: summary, status, net amounts and status notes.
@Composable
fun MyGaraRow(o: MyGaraOffer) {
    // The test tag includes offerId, so each card can be found on its own in UI tests.
    NccCard(modifier = Modifier.testTag("my-gara-${o.offerId}"), padding = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // A null summary falls back by origin: "customer" gives the customer label, and
                // any other origin, including null, gives the structure label. The weighted title
                // takes the leftover width, so the pill keeps its natural size on the right.
                Txt(o.summary ?: if (o.origin == "customer") t("Gara da cliente") else t("Gara da struttura"),
                    16, FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                NccPill(GareLogic.statusLabel(o.status).uppercase(), GareLogic.statusTone(o.status))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Txt(t("Il tuo netto"), 15, color = BkColor.muted, modifier = Modifier.weight(1f))
                Txt(Money.euro(o.net), 18, FontWeight.Bold)
            }
            // The row appears only when maxNet is non-null and above zero, so 0 or a negative
            // value hides it.
            o.maxNet?.takeIf { it > 0 }?.let { max ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("my-gara-max-net")) {
                    Txt(t("Netto massimo"), 15, color = BkColor.muted, modifier = Modifier.weight(1f))
                    Txt(Money.euro(max), 15, FontWeight.SemiBold, color = BkColor.muted)
                }
            }
            // The loss note appears only for status "lost", and only when lossText returns a
            // non-null text.
            if (o.status == "lost") GareLogic.lossText(o.lossReason)?.let {
                Txt(it, 14, color = BkColor.muted)
            }
            // These notes check different statuses, so at most one of them shows, and any other
            // status shows none.
            if (o.status == "sent_to_guest") Txt(t("La struttura l'ha mandata all'ospite: se paga, la prenotazione è tua."),
                14, color = BkColor.muted)
            if (o.status == "won") Txt(t("L'ospite ha pagato: la trovi tra le confermate."),
                14, color = NccColor.okInk)
        }
    }
}
