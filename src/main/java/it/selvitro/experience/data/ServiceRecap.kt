/*
 * Models one service recap for kotlinx serialization, holding its nested problems and services.
 */
package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/**
 * Only id, status and services lack defaults, so decoding fails without them.
 */
@Serializable
data class ServiceRecap(
    val id: String,
    val serviceDate: String? = null,
    val status: String,
    val canAnswer: Boolean? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val footnote: String? = null,
    val acknowledgedAt: String? = null,
    val problems: List<RecapProblem>? = null,
    val services: List<RecapService>,
)
