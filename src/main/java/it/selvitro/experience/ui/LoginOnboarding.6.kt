/*
 * Renders a stateless form in which every field shows a value read from the given OnboardingForm.
 * On each edit, a field hands the caller a copy of the form with only its own property replaced.
 * Nothing is stored here, so the caller must keep the copy passed to onChange and recompose with
 * it, or typed text never appears. Labels pass through t before display.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.experience.data.OnboardingForm
import it.selvitro.experience.data.t

// Lays out the onboarding form: the title, the name row, and the business, VAT, city, phone,
// email and password fields, each reporting its change as a copy of the form.
@Composable
private fun Activity(
    form: OnboardingForm,
    onChange: (OnboardingForm) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        // Both strings go through t, the same path as every field label below.
        Title(t("La tua attività"), t("I dati con cui SelviTro ti verifica e ti paga."))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each weight(1f) gives first and last name equal halves of the row width left after
            // the 10dp gap. The testTag values give tests a handle on each field that does not
            // depend on the translated label.
            FieldBox(
                t("Nome"),
                form.firstName,
                { onChange(form.copy(firstName = it)) },
                Modifier.weight(1f),
                capitalization = KeyboardCapitalization.Words,
                testTag = "onb-first",
            )
            FieldBox(
                t("Cognome"),
                form.lastName,
                { onChange(form.copy(lastName = it)) },
                Modifier.weight(1f),
                capitalization = KeyboardCapitalization.Words,
                testTag = "onb-last",
            )
        }
        FieldBox(
            t("Nome attività"),
            form.businessName,
            { onChange(form.copy(businessName = it)) },
            capitalization = KeyboardCapitalization.Words,
            testTag = "onb-business",
        )
        // Characters capitalization asks the keyboard to start every letter in upper case, unlike
        // the Words setting used on the name and city fields.
        FieldBox(
            t("Partita IVA"),
            form.vatNumber,
            { onChange(form.copy(vatNumber = it)) },
            capitalization = KeyboardCapitalization.Characters,
            testTag = "onb-vat",
        )
        FieldBox(
            t("Città"),
            form.city,
            { onChange(form.copy(city = it)) },
            capitalization = KeyboardCapitalization.Words,
            testTag = "onb-city",
        )
        // KeyboardType.Phone and, below, KeyboardType.Email only choose the on-screen keyboard
        // layout for these two fields.
        FieldBox(
            t("Telefono"),
            form.phone,
            { onChange(form.copy(phone = it)) },
            keyboard = KeyboardType.Phone,
            testTag = "onb-phone",
        )
        FieldBox(
            t("Email"),
            form.email,
            { onChange(form.copy(email = it)) },
            keyboard = KeyboardType.Email,
            testTag = "onb-email",
        )
        // The eight-character minimum appears only in the label. This code passes every edit to
        // onChange whatever its length.
        FieldBox(
            t("Password (almeno 8 caratteri)"),
            form.password,
            { onChange(form.copy(password = it)) },
            secure = true,
            testTag = "onb-password",
        )
    }
}
