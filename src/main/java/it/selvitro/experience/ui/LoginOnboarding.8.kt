/*
 * Two stateless onboarding steps that read an OnboardingForm and report every edit by passing a
 * modified copy to onChange. Neither step keeps its own state, so the caller must store the form
 * it receives and recompose with it, or input is lost.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.v2.NccCard
import it.selvitro.experience.data.ExperienceCategory
import it.selvitro.experience.data.ExperienceDraft
import it.selvitro.experience.data.OnboardingForm
import it.selvitro.experience.data.t
import androidx.compose.ui.text.input.KeyboardCapitalization

// Onboarding step asking for the area where the experiences take place.
@Composable
private fun Zone(form: OnboardingForm, onChange: (OnboardingForm) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Title(t("Dove lavori?"), t("La zona in cui si svolgono le tue esperienze."))
        // Each keystroke sends a whole new form in which only area is replaced.
        FieldBox(
            t("Zona"),
            form.area,
            { onChange(form.copy(area = it)) },
            placeholder = t("Es. Penisola Sorrentina"),
            capitalization = KeyboardCapitalization.Words,
            testTag = "onb-zone",
        )
        NoteRow(Icons.Filled.FlashOff, t("Vendita immediata spenta: ogni richiesta ti arriva da confermare. Potrai attivarla dal Profilo."))
    }
}

// Onboarding step that optionally collects a first draft experience.
@Composable
private fun FirstExperience(form: OnboardingForm, onChange: (OnboardingForm) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Title(t("La prima esperienza"), t("Si salva in bozza. Va online solo dopo la revisione di SelviTro."))
        NccCard {
            ToggleRow(
                t("La aggiungo adesso"),
                form.addExperience,
                { onChange(form.copy(addExperience = it)) },
                testTag = "onb-add-experience",
            )
        }
        // Turning the toggle off only hides the draft fields; the draft already in the form is
        // kept, because the copy above changes only addExperience.
        if (form.addExperience) {
            PhotoNotice(0)
            NoteRow(Icons.Filled.Info, t("Le foto si caricano dal Profilo, quando l'account è attivo."))
            // Filtering the enum entries, not form.categories, passes the chosen categories in
            // declaration order. If no category is chosen, the list is empty.
            ExperienceFormFields(
                form.draft,
                ExperienceCategory.entries.filter { it in form.categories },
            ) { onChange(form.copy(draft = it)) }
        } else {
            NoteRow(Icons.Filled.Info, t("Potrai crearla dal Profilo quando l'account è attivo."))
        }
    }
}
