package it.selvitro.experience.data

/** Visual classification of a day. */
enum class DayTone { None, Closed, Bookings, Open }
