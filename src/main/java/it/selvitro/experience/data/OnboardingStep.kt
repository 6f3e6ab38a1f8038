package it.selvitro.experience.data

import kotlinx.serialization.Serializable

/** Step dell'onboarding. */
@Serializable
enum class OnboardingStep { Activity, Categories, Zone, Experience, Review }
