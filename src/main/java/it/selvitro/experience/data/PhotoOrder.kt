/*
 * Returns reordered copies of a photo list whose index 0 is the cover, and gives the input back
 * unchanged for out-of-range or first-position indices.
 */
package it.selvitro.experience.data

import java.util.Collections

/**
 * Riordino delle foto dell'esperienza. La foto all'indice 0 è la copertina.
 */
object PhotoOrder {
    /**
     * Sposta la foto all'[index] scambiandola con quella sopra. È inerte (ritorna la stessa lista) se
     * l'indice è fuori range o è già in cima.
     */
    fun moveUp(list: List<String>, index: Int): List<String> {
        if (index <= 0 || index >= list.size) return list
        // Swapping happens on a copy, so the caller's list is never mutated.
        val result = list.toMutableList()
        Collections.swap(result, index, index - 1)
        return result
    }

    /** Rende la foto a [index] la copertina (`index 0`), lasciando le altre nell'ordine relativo. Inerte se fuori range o già cover. */
    fun makeCover(list: List<String>, index: Int): List<String> {
        if (index <= 0 || index >= list.size) return list
        // Example: [a,b,c,d] with index 2 gives [c,a,b,d], while moveUp would give [a,c,b,d].
        return listOf(list[index]) + list.filterIndexed { idx, _ -> idx != index }
    }
}
