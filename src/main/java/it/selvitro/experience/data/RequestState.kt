/*
 * Lists request states; serialization writes and reads the SerialName values, so renaming a
 * constant leaves stored data unaffected.
 */
package it.selvitro.experience.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Stati della request, con i nomi serializzati. */
@Serializable
enum class RequestState {
    @SerialName("open") Open,
    @SerialName("awaiting_deposit") AwaitingDeposit,
    @SerialName("confirmed") Confirmed,
    @SerialName("declined") Declined,
    @SerialName("escalated") Escalated,
    @SerialName("closed") Closed
}
