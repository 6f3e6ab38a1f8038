/*
 * Load outcomes; only Ready lets DirectSaleReminder.visible return true.
 */
package it.selvitro.experience.data

enum class DirectSalePhase { Loading, Ready, Unavailable, Failed }
