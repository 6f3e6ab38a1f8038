/*
 * Renders an editable form for an ExperienceDraft without keeping any state of its own: every
 * value is read from the draft passed in. Each input reports an edit by copying the draft with one
 * field changed and handing that copy to the callback. The caller must therefore store the new
 * draft and recompose with it, or typed text will not appear. Fields stack top to bottom in a
 * spaced column, and NetsEditor comes last.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccCard
import it.selvitro.experience.data.ExperienceCategory
import it.selvitro.experience.data.ExperienceDraft
import it.selvitro.experience.data.LANGUAGE_CHOICES
import it.selvitro.experience.data.t
import it.selvitro.experience.data.tf

@Composable
fun ExperienceFormFields(
    d: ExperienceDraft,
    allowed: List<ExperienceCategory>,
    set: (ExperienceDraft) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Title
        FieldBox(
            label = t("Titolo"),
            value = d.title,
            onChange = { set(d.copy(title = it)) },
            testTag = "exp-title",
        )

        // Description
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            FieldLabel(t("Descrizione"))
            LongField(
                value = d.description,
                onChange = { set(d.copy(description = it)) },
                height = 120.dp,
                testTag = "exp-description",
            )
            // Only shows the current length against a fixed minimum of 80. For example, a
            // 45-character description yields the values 45 and 80. Nothing here blocks saving a
            // shorter text.
            Txt(
                tf("%d caratteri, minimo %d", d.description.length, 80),
                size = 12, color = BkColor.muted,
            )
        }

        // Category: the allowed set, or every category when it is empty
        NccCard {
            // Each option pairs a category with its title as the visible label. Nothing filters
            // the draft's current category against the shown choices.
            PickerRow(
                label = t("Tipologia"),
                options = (if (allowed.isEmpty()) ExperienceCategory.entries else allowed)
                    .map { it to it.title },
                selected = d.category,
                onSelect = { set(d.copy(category = it)) },
            )
        }

        // Duration + meeting point side by side
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Duration keeps whatever text the field reports. The number keyboard is only an input
            // hint, so nothing here parses or range-checks the value.
            FieldBox(
                label = t("Durata (min)"),
                value = d.duration,
                onChange = { set(d.copy(duration = it)) },
                modifier = Modifier.weight(1f),
                keyboard = KeyboardType.Number,
                testTag = "exp-duration",
            )
            FieldBox(
                label = t("Punto d'incontro"),
                value = d.meetingPoint,
                onChange = { set(d.copy(meetingPoint = it)) },
                modifier = Modifier.weight(1f),
                testTag = "exp-meeting",
            )
        }

        // Languages
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FieldLabel(t("Lingue"))
            // The callback receives the whole new selection, which replaces languages in the copy.
            FlowChips(
                options = LANGUAGE_CHOICES,
                selected = d.languages,
                onToggle = { set(d.copy(languages = it)) },
            )
        }

        // Gets the same draft and setter, so its edits follow the same copy-and-callback path.
        NetsEditor(d, set)
    }
}
