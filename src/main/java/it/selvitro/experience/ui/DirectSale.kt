/*
 * Jetpack Compose UI for turning on "Vendita immediata" through the shared DirectSaleStore object.
 * The settings section and the reminder card both read the store's phase, enabled and saving
 * values and call store.set with the app graph's api inside a remembered coroutine scope. Turning
 * the feature on always goes through the DirectSaleConfirm dialog, while turning it off in the
 * section saves straight away. Save errors reach the section's onError callback, but the reminder
 * card keeps them in its own state. The reminder card first restores its reminder state from the
 * Context, then asks the store whether to show at all.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccCardTint
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccColor
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.DirectSalePhase
import it.selvitro.experience.data.DirectSaleStore
import it.selvitro.experience.data.DirectSaleText
import it.selvitro.experience.data.ThresholdOption
import it.selvitro.experience.data.t

import kotlinx.coroutines.launch

/**
 * Confirmation dialog shared by both callers. The confirm button calls onDismiss before onConfirm,
 * so the caller's confirming flag is reset and the dialog closes as the save starts. The save is
 * launched in the caller's scope, so it keeps running after the dialog leaves composition.
 */
@Composable
fun DirectSaleConfirm(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    onConfirm()
                },
                modifier = Modifier.testTag("direct-sale-confirm"),
            ) { Txt(t("Attiva"), color = NccColor.okInk) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Txt(t("Annulla")) } },
        title = { Txt(t("Attivare la vendita immediata?")) },
        text = {
            Txt(
                t(
                    "Da ora i clienti potranno prenotare e pagare da soli. " +
                        "Per disattivarla dovrai sempre sentire il supporto."
                ),
                color = NccColor.inkSub,
            )
        },
        containerColor = BkColor.card,
    )
}

/** "Vendita immediata" section: status, toggle and threshold picker. */
@Composable
fun DirectSaleSection(
    threshold: ThresholdOption,
    onThreshold: (ThresholdOption) -> Unit,
    onError: (String) -> Unit,
) {
    // DirectSaleStore is used as an object, so this section and the reminder card see the same
    // state; only the confirming flag is local to this composable.
    val api = ExperienceAppGraph.api
    val scope = rememberCoroutineScope()
    val store = DirectSaleStore
    var confirming by remember { mutableStateOf(false) }

    // store.set returns a nullable message; only a non-null result is passed to onError, so a
    // successful save reports nothing.
    fun save(on: Boolean) {
        scope.launch { store.set(on, api)?.let(onError) }
    }

    // The green tint needs both Ready and enabled, so an enabled value left over from an earlier
    // load does not tint the card while it is loading or has failed.
    NccCard(tint = if (store.phase == DirectSalePhase.Ready && store.enabled) NccCardTint.Green else NccCardTint.Plain) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (store.phase) {
                DirectSalePhase.Loading -> Loading()
                DirectSalePhase.Unavailable -> {
                    // Shown fixed in the off position with a no-op callback, so taps have no
                    // effect until the store reports another phase.
                    ToggleRow(t("Vendita immediata"), false, {}, Modifier, FontWeight.Bold)
                    Txt(
                        t("Non ancora disponibile: a breve potrai attivarla da qui."),
                        size = 14,
                        color = BkColor.muted,
                        modifier = Modifier.testTag("direct-sale-unavailable"),
                    )
                }
                DirectSalePhase.Failed -> {
                    // A missing failure message renders as empty text rather than hiding the retry
                    // button.
                    Txt(store.failure ?: "", size = 14, weight = FontWeight.SemiBold, color = BkColor.danger)
                    NccButton(
                        t("Riprova"),
                        style = NccButtonStyle.Text,
                        onClick = { scope.launch { store.load(api) } },
                    )
                }
                DirectSalePhase.Ready -> {
                    ToggleRow(
                        t("Vendita immediata"),
                        store.enabled,
                        { on -> if (!store.saving) if (on) confirming = true else save(false) },
                        weight = FontWeight.Bold,
                        testTag = "direct-toggle",
                    )
                    Txt(
                        DirectSaleText.status(store.enabled),
                        size = 15,
                        weight = FontWeight.SemiBold,
                        color = if (store.enabled) NccColor.okInk else BkColor.ink,
                        modifier = Modifier.testTag("direct-sale-status"),
                    )
                    // The extra explanation line appears only when the store provides one.
                    store.explanation?.let { Txt(it, size = 14, color = BkColor.muted) }
                    // The threshold picker shows only while direct sale is enabled. Its value is
                    // hoisted: threshold and onThreshold come from the caller, not from the store.
                    if (store.enabled) {
                        HorizontalDivider(color = BkColor.line)
                        Txt(
                            t("Con più anticipo di questa soglia il cliente prenota subito. Con meno, ricevi una richiesta da confermare."),
                            size = 14,
                            color = BkColor.muted,
                        )
                        PickerRow(
                            label = t("Soglia"),
                            options = ThresholdOption.entries.map { it to it.title },
                            selected = threshold,
                            onSelect = onThreshold,
                            testTag = "direct-threshold",
                        )
                    }
                }
            }
        }
    }

    // The dialog is composed outside the card, so it is driven only by the confirming flag and is
    // independent of the current phase branch.
    if (confirming) {
        DirectSaleConfirm(
            onConfirm = { save(true) },
            onDismiss = { confirming = false },
        )
    }
}

/** Dismissible reminder card offering to activate direct sale. */
@Composable
fun DirectSaleReminderCard() {
    val api = ExperienceAppGraph.api
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val store = DirectSaleStore
    var confirming by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so restore runs once when the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { store.restore(context) }

    // Returns before drawing anything while the store says the reminder is hidden; this check is
    // re-run on each recomposition.
    if (!store.reminderVisible()) return

    NccCard(
        modifier = Modifier.testTag("direct-reminder"),
        tint = NccCardTint.Amber,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.FlashOff,
                    contentDescription = null,
                    tint = NccColor.amberText,
                    modifier = Modifier.size(18.dp),
                )
                Txt(
                    t("Vendita immediata spenta"),
                    size = 15,
                    weight = FontWeight.Bold,
                    color = NccColor.amberText,
                )
                Txt("·", size = 15, color = NccColor.amberText)
                // Disabled while the store is saving, so a second activation cannot start during a
                // pending one.
                TextButton(
                    onClick = { confirming = true },
                    enabled = !store.saving,
                    modifier = Modifier.testTag("direct-reminder-activate"),
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) { Txt(t("Attivala"), color = NccColor.okInk) }
                Spacer(Modifier.weight(1f))
                // Dismissal goes through the store with the Context, the same Context used for
                // restore above.
                IconButton(
                    onClick = { store.dismissReminder(context) },
                    modifier = Modifier
                        .size(32.dp)
                        .testTag("direct-reminder-close")
                        .semantics { contentDescription = t("Chiudi") },
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        tint = NccColor.inkSub,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
            // The status is always rendered for the off state, because the card is only visible as
            // a reminder that the feature is off.
            Txt(DirectSaleText.status(false), size = 13, color = BkColor.muted)
            // Holds the message from the most recent activation attempt from this card.
            error?.let { Txt(it, size = 13, weight = FontWeight.SemiBold, color = BkColor.danger) }
        }
    }

    if (confirming) {
        // The result of set is assigned directly, so a successful (null) result clears any earlier
        // error message.
        DirectSaleConfirm(
            onConfirm = {
                scope.launch { error = store.set(true, api) }
            },
            onDismiss = { confirming = false },
        )
    }
}
