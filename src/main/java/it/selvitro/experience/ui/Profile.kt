/*
 * Compose screens for a business account's profile, its automatic-acceptance threshold for direct
 * sale, an account deletion request, and an offer's net prices. ProfileScreen keeps the selected
 * threshold in local state: load fills it from the server whenever the refresh token changes or
 * the page is pulled, and save writes it back only when DirectSaleStore allows.
 * DeleteAccountButton runs a password-confirmed dialog whose busy, error and requested flags
 * decide which buttons are enabled. OfferPricesScreen edits an immutable PricesForm through copies
 * and validates it with problem() before saveOffer is called.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.Account
import it.selvitro.experience.data.ApiClient
import it.selvitro.experience.data.DataRefresh
import it.selvitro.experience.data.DemoMode
import it.selvitro.experience.data.DirectSalePhase
import it.selvitro.experience.data.DirectSaleStore
import it.selvitro.experience.data.DirectSettings
import it.selvitro.experience.data.Experience
import it.selvitro.experience.data.Offer
import it.selvitro.experience.data.OfferText
import it.selvitro.experience.data.PricesForm
import it.selvitro.experience.data.ThresholdOption
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import it.selvitro.experience.data.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(account: Account) {
    val api = ExperienceAppGraph.api
    val scope = rememberCoroutineScope()
    // D14 is only the starting value; it is shown until the first settings load succeeds, and
    // stays if that load fails.
    var threshold by remember { mutableStateOf(ThresholdOption.D14) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    // Every new value of DataRefresh.token restarts the effect below, so the direct-sale store and
    // the threshold are fetched again.
    val token by DataRefresh.token.collectAsStateWithLifecycle()
    LaunchedEffect(token) { load(api) { threshold = it } }

    Box(Modifier.fillMaxSize()) {
        NccPage(onRefresh = { load(api) { threshold = it } }, header = { Txt(t("Profilo"), 28) }) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    NccGroup {
                        InfoLine(t("Attività"), account.businessName ?: "—")
                        // With both names null the list is empty and the line shows an empty
                        // string, unlike the "—" used for the other missing fields.
                        InfoLine(t("Referente"), listOfNotNull(account.firstName, account.lastName).joinToString(" "))
                        InfoLine(t("Email"), account.email ?: "—")
                        account.phone?.let { InfoLine(t("Telefono"), it) }
                        account.vatNumber?.let { InfoLine(t("Partita IVA"), it) }
                        // Only the first zone is shown; an account with no zones gets no line.
                        account.zones.firstOrNull()?.let { InfoLine(t("Zona"), it) }
                    }
                    // Vendita immediata: soglia di accettazione automatica.
                    NccSectionTitle(t("Vendita immediata"))
                    // The selection is shown at once, even when save returns without sending
                    // anything; the next load then replaces it with the server value.
                    DirectSaleSection(
                        threshold = threshold,
                        onThreshold = { option ->
                            threshold = option
                            save(scope, threshold, api, onToast = { toast = it })
                        },
                        onError = { message -> toast = BkToastData(message, BkChipTone.Danger) },
                    )
                    ExternalAccountingSection(account)
                    // DemoMode.isActive is read during composition, so the exit-demo and logout
                    // buttons are alternatives and never appear together.
                    if (DemoMode.isActive()) {
                        NccButton(t("Esci dalla demo"), NccButtonStyle.Destructive,
                            modifier = Modifier.testTag("profile-exit-demo")) { DemoMode.exit() }
                    } else {
                        NccButton(t("Esci"), NccButtonStyle.Destructive,
                            modifier = Modifier.testTag("profile-logout")) { scope.launch { unregisterPushAndLogout() } }
                    }
                    // The deletion entry sits below the exit button and owns its own dialog state.
                    DeleteAccountButton()
                    Txt(tf("SelviTro Experience %@", "1.2.4"),
                        12, color = BkColor.faint, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
                }
            }
        }
        // The toast is drawn after the page inside the Box, so it overlays the list at the bottom;
        // its dismiss callback clears the state.
        BkToast(toast, { toast = null },
            Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
    }
}

/// Carica lo stato della vendita immediata e la soglia dalle impostazioni.
private suspend fun load(api: ApiClient, setThreshold: (ThresholdOption) -> Unit) {
    // The store is loaded first, so its phase and enabled flag are already updated when the
    // threshold is set from the settings.
    DirectSaleStore.load(api)
    // attempt wraps the call; a failure is ignored here and the current threshold stays as it was.
    attempt { api.settings() }.onSuccess { setThreshold(ThresholdOption.nearest(it.autoAcceptHours)) }
}

/// Salva la soglia, ma SOLO se la vendita immediata è confermabile e attiva.
private fun save(scope: CoroutineScope, threshold: ThresholdOption, api: ApiClient,
    onToast: (BkToastData) -> Unit) {
    // The early return skips both the request and any toast, so when the phase is not Ready or
    // direct sale is off, the user gets no message.
    val settings = if (DirectSaleStore.phase == DirectSalePhase.Ready && DirectSaleStore.enabled) {
        // directBookingEnabled is always sent as true, because this point is reached only when the
        // store reports it enabled.
        DirectSettings(autoAcceptHours = threshold.hours, directBookingEnabled = true)
    } else return
    // The request runs in the caller's remembered scope and is cancelled if ProfileScreen leaves
    // the composition.
    scope.launch {
        attempt { api.updateSettings(settings) }
            .onSuccess { onToast(BkToastData(t("Soglia salvata."), BkChipTone.Ok)) }
            .onFailure { onToast(BkToastData(it.userMessage(), BkChipTone.Danger)) }
    }
}

@Composable
fun DeleteAccountButton() {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var showDialog by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // requested holds the confirmation text after a successful request; while it is set, the
    // confirm button stays disabled.
    var requested by remember { mutableStateOf<String?>(null) }
    // Avvio: testuale, sotto "Esci".
    NccButton(t("Elimina account"), NccButtonStyle.Text, modifier = Modifier.testTag("account-delete")) {
        // Every opening starts from an empty password and clears the previous error and
        // confirmation, so nothing carries over from an earlier attempt.
        password = ""; error = null; requested = null; showDialog = true
    }

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { if (!busy) showDialog = false },
            title = { Text(t("Eliminare l'account?"), color = BkColor.ink) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Txt(t("Schede, offerte, calendario e dati personali vengono cancellati per sempre. Non si può annullare. Con richieste o prenotazioni ancora aperte l'eliminazione si ferma: scrivi a SelviTro."),
                        14, color = BkColor.muted)
                    FieldBox(t("Password"), password, { password = it }, secure = true)
                    // error and requested can't both be set by one attempt, because the fold below
                    // sets exactly one of them.
                    error?.let { ErrorText(it) }
                    requested?.let {
                        NccNotice(NccNoticeTone.Ok, it, modifier = Modifier.testTag("account-delete-requested"))
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = !busy && password.isNotBlank() && requested == null, onClick = {
                    busy = true; error = null
                    scope.launch {
                        // The result is folded into either the success text or the error message
                        // from userMessage().
                        deletionRequestAttempt(password, context).fold(
                            onSuccess = { requested = t("Richiesta inviata. Ti scriviamo presto con i passi da seguire.") },
                            onFailure = { error = it.userMessage() },
                        )
                        // busy is reset after either outcome, which re-enables No and dismissal.
                        busy = false
                    }
                }) { Text(t("Sì, elimina definitivamente"), color = BkColor.danger) }
            },
            dismissButton = {
                TextButton(enabled = !busy, onClick = { showDialog = false }) { Text(t("No")) }
            },
            containerColor = BkColor.card,
        )
    }
}

// Prezzi dell'offerta (netti): l'azienda inserisce solo i propri netti.
@Composable
fun OfferPricesScreen(
    experience: Experience,
    offer: Offer,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val api = ExperienceAppGraph.api
    val scope = rememberCoroutineScope()
    // remember has no key, so the form is built from offer only once; a different offer passed
    // later does not reset the fields being edited.
    var form by remember { mutableStateOf(PricesForm.of(offer)) }
    var outcome by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    NccPage(
        header = { PushHeader(experience.title, t("Netti"), onBack = onBack) },
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Condivisa (a persona).
                NccCard {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Turning the toggle off only hides the fields; sharedNet, sharedSeats and
                        // sharedMin keep their values in the form.
                        ToggleRow(t("Condivisa (a persona)"), form.sharedEnabled,
                            { form = form.copy(sharedEnabled = it) }, weight = FontWeight.Bold,
                            testTag = "prices-shared")
                        if (form.sharedEnabled) {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                FieldBox(t("Netto a persona"), form.sharedNet, { form = form.copy(sharedNet = it) },
                                    Modifier.weight(1f), suffix = "€", keyboard = KeyboardType.Decimal,
                                    testTag = "prices-shared-net")
                                FieldBox(t("Posti"), form.sharedSeats, { form = form.copy(sharedSeats = it) },
                                    Modifier.weight(1f), keyboard = KeyboardType.Number, testTag = "prices-seats")
                            }
                            FieldBox(t("Minimo persone per partire"), form.sharedMin,
                                { form = form.copy(sharedMin = it) }, suffix = "1",
                                keyboard = KeyboardType.Number, testTag = "prices-min")
                            // This text sits inside the enabled branch, so it is visible only
                            // while the shared mode is on.
                            Txt(t("Sotto il minimo, 48 ore prima decidi tu se partire o annullare: chi ha pagato riceve il rimborso totale. Chi è meno del minimo può scegliere la privata."),
                                13, color = BkColor.muted)
                        }
                    }
                }
                // Privata (per gruppo).
                NccCard {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        ToggleRow(t("Privata (per gruppo)"), form.privateEnabled,
                            { form = form.copy(privateEnabled = it) }, weight = FontWeight.Bold,
                            testTag = "prices-private")
                        if (form.privateEnabled) {
                            // Each field writes back through replaceTier with the index and the
                            // tier captured for this row, so an edit replaces only that position.
                            form.tiers.forEachIndexed { index, tier ->
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                                    FieldBox(t("Fino a persone"), tier.maxGuests,
                                        { form = replaceTier(form, index, tier.copy(maxGuests = it)) },
                                        Modifier.weight(1f), keyboard = KeyboardType.Number)
                                    FieldBox(t("Netto del gruppo"), tier.net,
                                        { form = replaceTier(form, index, tier.copy(net = it)) },
                                        Modifier.weight(1f), suffix = "€", keyboard = KeyboardType.Decimal)
                                    // The remove button appears only when there are at least two
                                    // tiers, so removing can't leave an empty list once one tier
                                    // exists.
                                    if (form.tiers.size > 1) {
                                        IconButton(onClick = {
                                            form = form.copy(tiers = form.tiers.filterIndexed { i, _ -> i != index })
                                        }, modifier = Modifier.size(44.dp, 52.dp)
                                            .semantics { contentDescription = t("Togli la fascia") }) {
                                            Icon(Icons.Filled.Close, contentDescription = null)
                                        }
                                    }
                                }
                            }
                            NccButton(t("Aggiungi una fascia"), NccButtonStyle.Text, Icons.Filled.Add) {
                                // New tiers start with empty strings; they are checked only when
                                // saving, through problem().
                                form = form.copy(tiers = form.tiers + PricesForm.Tier("", ""))
                            }
                        }
                    }
                }
                NoteRow(Icons.Filled.Info, t("Inserisci solo il tuo netto: il prezzo al cliente lo calcola SelviTro. La modifica vale subito."))
                // The notice appears only when OfferText.pause returns a message for this offer.
                OfferText.pause(offer)?.let {
                    NccNotice(NccNoticeTone.Amber, it)
                }
                // Esito/errore del salvataggio.
                outcome?.let { NccNotice(NccNoticeTone.Amber, it, modifier = Modifier.testTag("prices-outcome")) }
                error?.let { ErrorText(it, "prices-error") }

                NccButton(t("Salva i netti"), NccButtonStyle.Navy,
                    loading = saving, modifier = Modifier.testTag("prices-save")) {
                    // Validation runs before any request; a non-null problem is shown as the error
                    // and nothing is sent.
                    val problem = form.problem()
                    if (problem != null) error = problem else {
                        // Clearing outcome and error here keeps messages from the previous save
                        // off the screen while the new one runs.
                        saving = true; error = null; outcome = null
                        scope.launch {
                            // Within this screen, saving is set back to false only through the
                            // setter passed to saveOffer, together with the error and outcome
                            // setters and the onSaved and onBack callbacks.
                            saveOffer(api, offer, form, { saving = it }, { error = it },
                                { outcome = it }, onSaved, onBack)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Copies the tiers into a new list and swaps one position, so the previous form is left unchanged.
 * For example, tiers [A, B] with index 1 give [A, T]. The index must be within the list's bounds,
 * otherwise the assignment throws.
 */
private fun replaceTier(form: PricesForm, index: Int, tier: PricesForm.Tier): PricesForm {
    val list = form.tiers.toMutableList(); list[index] = tier
    return form.copy(tiers = list)
}
