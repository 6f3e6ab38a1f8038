/*
 * Holds one request record as a serializable data class, with nested contact details and an
 * optional voucher, so kotlinx.serialization can encode and decode it as a whole.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * Only id and state have no defaults, so decoding fails when either is missing; guests falls back
 * to 0 and the Boolean flags to false.
 */
@Serializable
data class BookingSheet(
    val id: String,
    val refCode: String? = null,
    val state: RequestState,
    val experienceTitle: String? = null,
    val date: String? = null,
    val time: String? = null,
    val guests: Int = 0,
    val mode: String? = null,
    val meetingPoint: String? = null,
    val durationMinutes: Int? = null,
    val guestName: String? = null,
    val guestLocale: String? = null,
    val message: String? = null,
    val netDue: Double? = null,
    val depositPaid: Boolean = false,
    val balanceCollected: Boolean = false,
    val contact: Contact? = null,
    val hasChat: Boolean = false,
    val voucher: Voucher? = null,
) {
    /**
     * Every field is optional, so an empty object decodes to all nulls.
     */
    @Serializable
    data class Contact(
        val phone: String? = null,
        val email: String? = null,
        val waQuickUrl: String? = null,
    )

    /**
     * shareText is required whenever a voucher is present, and locale becomes "en" when omitted.
     */
    @Serializable
    data class Voucher(
        val sentAt: String? = null,
        val canResend: Boolean = false,
        val shareText: String,
        val locale: String = "en",
    )
}
