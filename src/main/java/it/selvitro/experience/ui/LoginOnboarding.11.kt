/*
 * Every helper replaces one field in a copy of the given draft and hands the copy to the callback,
 * leaving the original draft unchanged so the caller decides what to keep.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ExperienceCategory
import it.selvitro.experience.data.ExperienceDraft

// Small helpers that build updated copies of an experience draft for the
// experience form fields and pass each copy to a callback.

private fun updateTitle(function: (ExperienceDraft) -> Unit, draft: ExperienceDraft, s: String) {
    // Other fields come from the passed draft, so a stale draft would undo earlier edits.
    function(draft.copy(title = s))
}

private fun updateSubtitle(function: (ExperienceDraft) -> Unit, draft: ExperienceDraft, s: String) {
    function(draft.copy(subtitle = s))
}

private fun updateCategory(function: (ExperienceDraft) -> Unit, draft: ExperienceDraft, category: ExperienceCategory) {
    function(draft.copy(category = category))
}

private fun updatePlace(function: (ExperienceDraft) -> Unit, draft: ExperienceDraft, s: String) {
    function(draft.copy(place = s))
}

private fun updateNotes(function: (ExperienceDraft) -> Unit, draft: ExperienceDraft, s: String) {
    function(draft.copy(notes = s))
}

/**
 * The given set replaces the old tags outright rather than merging with them.
 */
private fun updateTags(function: (ExperienceDraft) -> Unit, draft: ExperienceDraft, set: Set<String>) {
    function(draft.copy(tags = set))
}
