/*
 * Builds the last onboarding step, where the user reviews what they entered and accepts the terms.
 * It only reads the form it is given and keeps no state of its own. The caller must hold the form
 * and pass back the updated copy, or the toggle will not move.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.experience.data.ExperienceCategory
import it.selvitro.experience.data.OnboardingForm
import it.selvitro.experience.data.t

// Summary of the onboarding form with the terms toggle; toggling copies the form and hands it to update.
@Composable
private fun Review(form: OnboardingForm, update: (OnboardingForm) -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Title(t("Controlla e invia"), t("SelviTro verifica i dati e ti scrive appena l'account è attivo."))
        NccGroup {
            InfoLine(t("Attività"), form.businessName)
            InfoLine(t("Partita IVA"), form.vatNumber)
            InfoLine(t("Email"), form.email)
            // Categories follow the order of ExperienceCategory.entries, not the set's order. An
            // empty set shows an empty line.
            InfoLine(t("Tipologie"), ExperienceCategory.entries.filter { it in form.categories }.joinToString(", ") { it.title })
            InfoLine(t("Zona"), form.area)
            // This value is fixed text and is not read from the form.
            InfoLine(t("Vendita immediata"), t("spenta, la attivi dal Profilo"))
            // The draft title is shown only when addExperience is true, even if a draft was filled
            // in.
            InfoLine(t("Prima esperienza"), if (form.addExperience) form.draft.title else t("La aggiungerò dopo"))
        }
        ToggleRow(
            t("Accetto Termini e Privacy di SelviTro."),
            form.termsAccepted,
            { update(form.copy(termsAccepted = it)) },
            weight = FontWeight.Normal,
            testTag = "onb-terms",
        )
    }
}
