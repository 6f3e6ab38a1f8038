package it.selvitro.experience.ui

/** Le tre liste: servizi, contabilità, controparti. */
private enum class ExtSheet { Services, Accounting, Counterparts }
