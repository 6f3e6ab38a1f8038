/*
 * Models the two outcomes of saving an ExtService.
 */
package it.selvitro.experience.data

sealed interface ExtSaveOutcome {
    data class Saved(val service: ExtService) : ExtSaveOutcome
    /**
     * A null seatsFree makes overCapacityText report an overlap instead.
     */
    data class OverCapacity(val seatsFree: Int?) : ExtSaveOutcome
}
