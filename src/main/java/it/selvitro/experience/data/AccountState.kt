/*
 * Enumerates the values an account's state can take.
 */
package it.selvitro.experience.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AccountState {
    /**
     * Each constant is serialized under its SerialName string, not its Kotlin name.
     */
    @SerialName("active")
    Active,
    @SerialName("in_review")
    InReview,
    @SerialName("suspended")
    Suspended,
    @SerialName("not_operator")
    NotOperator,
}
