package it.selvitro.experience.ui

/** Le tre liste: servizi, contabilità, controparti. */
internal enum class ExtSheet { Services, Accounting, Counterparts }
