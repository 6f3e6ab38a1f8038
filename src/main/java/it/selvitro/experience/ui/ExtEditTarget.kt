/*
 * Chooses what the edit modal works on: a new entry for a date, an entry looked up by id, or an
 * ExtService already in hand.
 */
package it.selvitro.experience.ui

import it.selvitro.experience.data.ExtService

/** Bersaglio della modal di modifica: `New(date)` crea una voce per la data [date];
 *  `ById` la indica per id. [Existing] tiene il servizio già in mano. */
internal sealed interface ExtEditTarget {
    data class New(val date: String) : ExtEditTarget
    data class ById(val id: String) : ExtEditTarget
    data class Existing(val service: ExtService) : ExtEditTarget
}
