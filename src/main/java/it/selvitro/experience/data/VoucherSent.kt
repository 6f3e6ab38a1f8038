/*
 * The answer to a voucher resend: when it went out, and the text that tells the operator so.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/** Esito del reinvio del voucher; [message] c'e' solo quando il voucher e' partito. */
@Serializable
data class VoucherSent(val ok: Boolean = false, val sentAt: String? = null) {
    val message: String? get() = if (ok) t("Voucher reinviato al cliente.") else null
}
