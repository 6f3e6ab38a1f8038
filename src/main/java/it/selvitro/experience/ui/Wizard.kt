/*
 * The experience editor: a full-screen wizard over the tabs, for a new experience or one of the
 * account's, through the steps of WStep (basics, texts, program, included, FAQ, photos, send).
 * While a session is open its draft is kept on the device, keyed by the session, so that it comes
 * back if the editor goes away without being left; leaving with unsaved changes asks first. Send
 * shows the ReviewRules checklist, the photo notice and the draft's problems, and saves as draft or
 * for review; a published card sends only its changes and refuses those that break a passing
 * check. After a save the account is reloaded and the screens are told.
 */
package it.selvitro.experience.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkStepper
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.experience.ExperienceAppGraph
import it.selvitro.experience.data.Account
import it.selvitro.experience.data.Experience
import it.selvitro.experience.data.ExperienceCategory
import it.selvitro.experience.data.ExperienceDraft
import it.selvitro.experience.data.ExperienceFAQ
import it.selvitro.experience.data.ExperienceStep
import it.selvitro.experience.data.LiveEdit
import it.selvitro.experience.data.LiveInfo
import it.selvitro.experience.data.PhotoOrder
import it.selvitro.experience.data.ReviewCheck
import it.selvitro.experience.data.ReviewRules
import it.selvitro.experience.data.attempt
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf
import it.selvitro.experience.data.userMessage
import kotlinx.coroutines.launch

/** Le bozze delle sessioni aperte, sul dispositivo: chiave = bersaglio della sessione. */
private fun kept(context: Context) = context.getSharedPreferences("experience-drafts", Context.MODE_PRIVATE)

/** Lo stato dell'editor; bersaglio, passo e modo sopravvivono alla ricreazione dell'activity. */
@Composable
internal fun rememberEditorSession(): EditorSession {
    val context = LocalContext.current
    val target = rememberSaveable { mutableStateOf<String?>(null) }
    val step = rememberSaveable { mutableStateOf(0) }
    val live = rememberSaveable { mutableStateOf(false) }
    val draft = remember {
        mutableStateOf(target.value?.let { keptDraft(context, it) } ?: ExperienceDraft())
    }
    val scope = rememberCoroutineScope()
    return remember { EditorSession(target, draft, step, scope, live) }
}

private fun keptDraft(context: Context, id: String): ExperienceDraft? =
    kept(context).getString(id, null)?.let { runCatching { ExperienceDraft.fromSaved(it) }.getOrNull() }

/**
 * Apre l'editor su [id] ([EditorSession.NEW] o un'esperienza di [account]): con la bozza rimasta
 * sul dispositivo, se c'è, altrimenti con la scheda com'è; una scheda pubblicata si apre dal vivo.
 */
internal fun EditorSession.start(context: Context, id: String, account: Account?) {
    val e = account?.experiences?.find { it.id == id }
    open(id, keptDraft(context, id) ?: e?.let(ExperienceDraft::of) ?: ExperienceDraft(), live = e?.liveEditable == true)
}

/** Esce dalla sessione: la bozza sul dispositivo si butta. */
private fun EditorSession.leave(context: Context) {
    target.value?.let { kept(context).edit().remove(it).apply() }
    close()
}

/** L'editor a tutto schermo della sessione aperta; [account] è quello della radice, ricaricato dopo un salvataggio. */
@Composable
internal fun ExperienceWizard(s: EditorSession, account: MutableState<Account?>) {
    val id = s.target.value ?: return
    val context = LocalContext.current
    val existing = account.value?.experiences?.find { it.id == id }
    var asking by remember { mutableStateOf(false) }
    // Una scheda esistente si modifica solo quando il conto è arrivato.
    if (id != EditorSession.NEW && existing == null) {
        SheetFrame(onClose = { s.leave(context) }) { Loading() }
        return
    }
    val original = remember(id, existing) { existing?.let(ExperienceDraft::of) ?: ExperienceDraft() }
    val siblings = account.value?.experiences.orEmpty().filter { it.id != id }
    val d = s.draft.value
    val live = s.live.value
    val dirty = s.outcome.value == null && d != original
    val set: (ExperienceDraft) -> Unit = { s.draft.value = it }
    // La bozza, a ogni cambio (anche dalle foto caricate), resta sul dispositivo finché la sessione è aperta.
    LaunchedEffect(id, d) {
        if (s.outcome.value == null) kept(context).edit().putString(id, d.toSaved()).apply()
    }
    val step = WStep.entries[s.step.value]

    SheetFrame(step.title(live), onClose = { if (dirty) asking = true else s.leave(context) }) {
        BkStepper(WStep.entries.map { it.title(live) }, s.step.value)
        val outcome = s.outcome.value
        if (outcome != null) {
            NccNotice(NccNoticeTone.Ok, outcome, Modifier.testTag("editor-outcome"))
            NccButton(t("Chiudi"), modifier = Modifier.testTag("editor-done")) { s.leave(context) }
        } else {
            when (step) {
                WStep.Basics -> ExperienceFormFields(
                    d,
                    ExperienceCategory.entries.filter { it.raw in account.value?.categories.orEmpty() },
                    set,
                )
                WStep.Texts -> TextsStep(d, set)
                WStep.Program -> ProgramStep(d, set)
                WStep.Included -> IncludedStep(d, set)
                WStep.Faq -> FaqStep(d, set)
                WStep.Photos -> PhotosStep(s)
                WStep.Send -> SendStep(s, existing, original, siblings, account)
            }
            s.error.value?.let { ErrorText(it, "editor-error") }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (step != WStep.Basics) {
                    NccButton(t("Indietro"), NccButtonStyle.Outline, modifier = Modifier.weight(1f).testTag("editor-back")) {
                        s.step.value -= 1
                    }
                }
                if (step != WStep.Send) {
                    NccButton(t("Avanti"), modifier = Modifier.weight(1f).testTag("editor-next")) { s.step.value += 1 }
                }
            }
        }
    }

    if (asking) {
        AlertDialog(
            onDismissRequest = { asking = false },
            confirmButton = {
                TextButton({ asking = false; s.leave(context) }, Modifier.testTag("editor-exit"),
                    content = ComposableSingletonsWizard.exitButtonText)
            },
            dismissButton = { TextButton({ asking = false }, content = ComposableSingletonsWizard.cancelButtonText) },
            title = ComposableSingletonsWizard.exitTitle,
            text = ComposableSingletonsWizard.exitDescription,
            containerColor = BkColor.card,
        )
    }
}

/** Descrizione breve e descrizione, con le misure che chiede la revisione. */
@Composable
private fun TextsStep(d: ExperienceDraft, set: (ExperienceDraft) -> Unit) {
    FieldLabel(t("Descrizione breve"))
    LongField(d.shortDescription, { set(d.copy(shortDescription = it)) }, 110.dp, "editor-short")
    Txt(tf("%d caratteri, tra %d e %d", d.shortDescription.trim().length, ReviewRules.META_MIN, ReviewRules.META_MAX),
        12, color = BkColor.muted)
    FieldLabel(t("Descrizione"))
    LongField(d.description, { set(d.copy(description = it)) }, 240.dp, "editor-description")
    Txt(tf("%d parole, almeno %d", ReviewRules.words(d.description), ReviewRules.DESCRIPTION_WORDS), 12, color = BkColor.muted)
}

/** Tappe del programma e punti forti. */
@Composable
private fun ProgramStep(d: ExperienceDraft, set: (ExperienceDraft) -> Unit) {
    FieldLabel(t("Tappe"))
    d.steps.forEachIndexed { i, st ->
        val put = { new: ExperienceStep -> set(d.copy(steps = d.steps.toMutableList().also { it[i] = new })) }
        NccCard {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FieldBox(t("Ora"), st.time.orEmpty(), { put(st.copy(time = it.ifBlank { null })) }, Modifier.weight(1f))
                    Remove("step-remove-$i") { set(d.copy(steps = d.steps.filterIndexed { j, _ -> j != i })) }
                }
                FieldBox(t("Tappa"), st.title, { put(st.copy(title = it)) }, testTag = "step-title-$i")
                FieldBox(t("Dettagli"), st.description.orEmpty(), { put(st.copy(description = it.ifBlank { null })) })
            }
        }
    }
    NccButton(t("Aggiungi tappa"), NccButtonStyle.Outline, modifier = Modifier.testTag("step-add")) {
        set(d.copy(steps = d.steps + ExperienceStep(title = "")))
    }
    Lines(t("Punti forti"), "highlight", d.highlights) { set(d.copy(highlights = it)) }
}

/** Incluso, escluso e politica di annullamento. */
@Composable
private fun IncludedStep(d: ExperienceDraft, set: (ExperienceDraft) -> Unit) {
    Lines(t("Incluso"), "included", d.included) { set(d.copy(included = it)) }
    Lines(t("Escluso"), "excluded", d.excluded) { set(d.copy(excluded = it)) }
    NccCard {
        PickerRow(
            t("Annullamento"),
            listOf("flexible" to t("Flessibile"), "moderate" to t("Moderata")),
            d.cancellationPolicy,
            { set(d.copy(cancellationPolicy = it)) },
            testTag = "editor-cancellation",
        )
    }
}

/** Domande frequenti: domanda e risposta. */
@Composable
private fun FaqStep(d: ExperienceDraft, set: (ExperienceDraft) -> Unit) {
    d.faq.forEachIndexed { i, f ->
        val put = { new: ExperienceFAQ -> set(d.copy(faq = d.faq.toMutableList().also { it[i] = new })) }
        NccCard {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FieldBox(t("Domanda"), f.q, { put(f.copy(q = it)) }, Modifier.weight(1f), testTag = "faq-q-$i")
                    Remove("faq-remove-$i") { set(d.copy(faq = d.faq.filterIndexed { j, _ -> j != i })) }
                }
                LongField(f.a, { put(f.copy(a = it)) }, 90.dp, "faq-a-$i")
            }
        }
    }
    NccButton(t("Aggiungi domanda"), NccButtonStyle.Outline, modifier = Modifier.testTag("faq-add")) {
        set(d.copy(faq = d.faq + ExperienceFAQ("", "")))
    }
}

/** Foto: si scelgono dal telefono, si caricano, si ordinano (la prima è la copertina), con il testo alternativo. */
@Composable
private fun PhotosStep(s: EditorSession) {
    val context = LocalContext.current
    val d = s.draft.value
    val set: (ExperienceDraft) -> Unit = { s.draft.value = it }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) {
            s.uploading.value = true
            s.error.value = null
            s.scope.launch { pickPhotos(uris, context, s.error, ExperienceAppGraph.api, s.draft, s.uploading) }
        }
    }
    PhotoNotice(d.images.size)
    d.images.forEachIndexed { i, url ->
        NccCard(Modifier.testTag("photo-$i")) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(url, null, Modifier.size(64.dp))
                    Txt(if (i == 0) t("Copertina") else tf("Foto %d", i + 1), 15, modifier = Modifier.weight(1f))
                    IconButton({ set(d.copy(images = PhotoOrder.moveUp(d.images, i))) }, Modifier.testTag("photo-up-$i")) {
                        Icon(Icons.Filled.ArrowUpward, t("Sposta su"), tint = BkColor.azure2)
                    }
                    IconButton({ set(d.copy(images = PhotoOrder.makeCover(d.images, i))) }, Modifier.testTag("photo-cover-$i")) {
                        Icon(Icons.Filled.Star, t("Copertina"), tint = BkColor.azure2)
                    }
                    Remove("photo-remove-$i") { set(d.copy(images = d.images - url, imageAlts = d.imageAlts - url)) }
                }
                FieldBox(t("Testo alternativo"), d.imageAlts[url].orEmpty(),
                    { set(d.copy(imageAlts = d.imageAlts + (url to it))) }, testTag = "photo-alt-$i")
            }
        }
    }
    if (s.uploading.value) Loading()
    NccButton(t("Aggiungi foto"), NccButtonStyle.Outline, enabled = !s.uploading.value,
        modifier = Modifier.testTag("photo-add")) {
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}

/**
 * L'invio: la lista di revisione (una voce che non va porta al suo passo), l'avviso foto e ciò che
 * manca. Una scheda nuova o in bozza si salva in bozza o si manda in revisione, solo se completa;
 * una scheda pubblicata manda solo i cambi, e non quelli che rompono un controllo che passava.
 */
@Composable
private fun SendStep(
    s: EditorSession,
    existing: Experience?,
    original: ExperienceDraft,
    siblings: List<Experience>,
    account: MutableState<Account?>,
) {
    val context = LocalContext.current
    val api = ExperienceAppGraph.api
    val d = s.draft.value
    NccGroup {
        for (c in ReviewRules.checks(d, siblings)) CheckRow(c) { LiveEdit.step(c.key)?.let { s.step.value = it } }
    }
    PhotoNotice(d.images.size)
    val problems = d.problems()
    ProblemsBox(problems)
    // Dopo il salvataggio la bozza sul dispositivo non serve più e il conto si ricarica.
    val save = { job: suspend () -> String ->
        s.saving.value = true
        s.error.value = null
        s.scope.launch {
            attempt { job() }.onSuccess {
                kept(context).edit().remove(s.target.value).apply()
                s.outcome.value = it
                attempt { reloadAccountAndBump { account.value = api.account() } }
            }.onFailure { s.error.value = it.userMessage() }
            s.saving.value = false
        }
    }
    if (s.live.value && existing != null) {
        NccButton(t("Pubblica le modifiche"), loading = s.saving.value, modifier = Modifier.testTag("editor-publish")) {
            val worse = LiveEdit.regressions(original, d, siblings)
            if (worse.isNotEmpty()) {
                s.error.value = tf("Questa modifica peggiora la scheda: %@.",
                    worse.joinToString(", ") { ReviewRules.shortLabel(it.key, it.have, it.need) })
                LiveEdit.step(worse.first().key)?.let { s.step.value = it }
            } else {
                save { liveText(saveLive(api, existing, LiveEdit.changes(original, d)).live) }
            }
        }
    } else {
        NccButton(t("Invia in revisione"), enabled = problems.isEmpty(), loading = s.saving.value,
            modifier = Modifier.testTag("editor-submit")) {
            save {
                saveExperience(existing, api, d.body(true, true)) {}
                t("Inviata: SelviTro la controlla e ti scrive.")
            }
        }
        NccButton(t("Salva in bozza"), NccButtonStyle.Outline, enabled = !s.saving.value,
            modifier = Modifier.testTag("editor-save-draft")) {
            save {
                saveExperience(existing, api, d.body(false, true)) {}
                t("Bozza salvata.")
            }
        }
    }
}

/** L'esito di una modifica dal vivo, con le traduzioni. */
private fun liveText(info: LiveInfo?): String = listOfNotNull(
    t("Modifiche pubblicate."),
    info?.let { tf("Traduzioni aggiornate: %d.", it.translated) },
    t("Altre traduzioni in arrivo.").takeIf { info?.translationPending == true },
).joinToString(" ")

/** Una voce della revisione: verde se va, altrimenti con ciò che manca; tocco = al suo passo. */
@Composable
private fun CheckRow(c: ReviewCheck, onOpen: () -> Unit) {
    Row(
        Modifier.testTag("check-${c.key}").then(if (c.ok) Modifier else Modifier.clickable(onClick = onOpen)),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (c.ok) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, null,
            Modifier.size(18.dp), tint = if (c.ok) NccColor.okInk else BkColor.muted)
        Txt(ReviewRules.shortLabel(c.key, c.have, c.need), 14, color = if (c.ok) BkColor.muted else BkColor.ink)
    }
}

/** Una lista di righe di testo, ognuna si può togliere, con il pulsante per aggiungerne. */
@Composable
private fun Lines(label: String, tag: String, items: List<String>, onChange: (List<String>) -> Unit) {
    FieldLabel(label)
    items.forEachIndexed { i, line ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            FieldBox("", line, { onChange(items.toMutableList().also { l -> l[i] = it }) }, Modifier.weight(1f), testTag = "$tag-$i")
            Remove("$tag-remove-$i") { onChange(items.filterIndexed { j, _ -> j != i }) }
        }
    }
    NccButton(t("Aggiungi"), NccButtonStyle.Text, modifier = Modifier.testTag("$tag-add")) { onChange(items + "") }
}

/** Il pulsante per togliere una voce. */
@Composable
private fun Remove(tag: String, onClick: () -> Unit) {
    IconButton(onClick, Modifier.testTag(tag), content = ComposableSingletonsWizard.removeIcon)
}
