/*
 * Holds the fields of an external activity booking and builds a kotlinx JsonObject from them by
 * hand in toJson, with no generated serializer. Each property becomes one key of the same name.
 */
package it.selvitro.experience.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Prenotazione di un'attività esterna. `confirmOverbook=true` forza la prenotazione in overbook. */
data class ExtServiceBody(
    val offerId: String,
    val date: String,
    val time: String,
    val mode: String,
    val guests: Int,
    val supplierId: String?,
    val externalOperatorId: String?,
    val externalOperatorCost: Double?,
    val guestName: String?,
    val guestPhone: String?,
    val guestEmail: String?,
    val price: Double,
    val balanceAmount: Double?,
    val notes: String?,
    val confirmOverbook: Boolean = false,
) {
    fun toJson(): JsonObject = buildJsonObject {
        // Local helpers write a null string or double as an explicit JSON null, so every optional
        // key is always present in the output. For example, notes = null gives "notes": null
        // rather than leaving the key out.
        fun s(k: String, v: String?) = put(k, v?.let { JsonPrimitive(it) } ?: JsonNull)
        fun d(k: String, v: Double?) = put(k, v?.let { JsonPrimitive(it) } ?: JsonNull)
        s("offerId", offerId); s("date", date); s("time", time); s("mode", mode)
        put("guests", JsonPrimitive(guests))
        s("supplierId", supplierId); s("externalOperatorId", externalOperatorId)
        d("externalOperatorCost", externalOperatorCost)
        s("guestName", guestName); s("guestPhone", guestPhone); s("guestEmail", guestEmail)
        d("price", price); d("balanceAmount", balanceAmount); s("notes", notes)
        put("confirmOverbook", JsonPrimitive(confirmOverbook))
    }
}
