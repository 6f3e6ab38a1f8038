/*
 * Formats euro amounts for display and converts between doubles and input-field text.
 */
package it.selvitro.experience.data

import java.text.NumberFormat
import java.util.Locale

/** Formattazione ed input dei soldi. */
object Money {
    fun euro(v: Double): String {
        return "€ " + NumberFormat.getNumberInstance(Locale.getDefault()).apply {
            // Whole values get no decimals, so 3.0 shows € 3 while 3.5 shows two.
            minimumFractionDigits = if (Math.rint(v) == v) 0 else 2
            maximumFractionDigits = 2
        }.format(v)
    }

    /** Separatore decimale tollerato: ",". */
    fun parse(text: String): Double? =
        text.trim().replace(",", ".").toDoubleOrNull()?.takeIf { it.isFinite() }

    fun field(v: Double?): String = when {
        v == null -> ""
        // Whole numbers lose the trailing .0, so 12.0 becomes 12.
        Math.rint(v) == v -> v.toLong().toString()
        else -> v.toString()
    }
}
