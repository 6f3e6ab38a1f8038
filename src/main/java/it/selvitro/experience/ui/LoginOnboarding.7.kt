/*
 * Renders an onboarding step where the user picks experience categories from a grid of toggle
 * cards. The form is never changed in place: each tap builds a new OnboardingForm with the
 * category added or removed and passes it to set. The caller owns the state and must recompose
 * with the new form for the selection to show. Cards follow the declaration order of
 * ExperienceCategory.entries, two per row.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.experience.data.ExperienceCategory
import it.selvitro.experience.data.OnboardingForm
import it.selvitro.experience.data.t

@Composable
private fun Categories(f: OnboardingForm, set: (OnboardingForm) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Title(t("Cosa offri?"), t("Scegli le tipologie: decidono dove compaiono le tue esperienze."))
        // two category cards per row, each row as tall as its tallest card
        ExperienceCategory.entries.chunked(2).forEach { row ->
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // With an odd number of categories the last row holds one card, and weight(1f)
                // lets that card fill the whole row width.
                row.forEach { category ->
                    val on = category in f.categories
                    // One shape is shared by clip, background and border so the fill, outline and
                    // ripple all follow the same corners.
                    val shape = RoundedCornerShape(NccRadius.card)
                    // fillMaxHeight stretches each card to the row height set by
                    // IntrinsicSize.Min, and heightIn keeps at least 112dp. clickable comes before
                    // padding so the padded area is part of the tap target.
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 112.dp)
                            .clip(shape)
                            .background(if (on) BkColor.azure2 else BkColor.card, shape)
                            .border(1.dp, if (on) Color.Transparent else BkColor.line, shape)
                            .clickable(role = Role.Checkbox) {
                                set(f.copy(categories = if (on) f.categories - category else f.categories + category))
                            }
                            .testTag("onb-cat-${category.raw}")
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // A null description marks the icon as decorative, and the title below
                        // labels the card. Selected cards switch the icon and title to white to
                        // contrast with the azure2 fill.
                        Icon(categoryIcon(category), null, Modifier.size(24.dp), if (on) Color.White else BkColor.azure)
                        Txt(category.title, 15, FontWeight.SemiBold, if (on) Color.White else BkColor.ink, maxLines = 2)
                    }
                }
            }
        }
    }
}
