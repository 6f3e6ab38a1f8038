package it.selvitro.experience.data

import kotlinx.coroutines.flow.MutableStateFlow

/** Job attualmente in focus (null se nessuno). */
object GaraFocus { val jobId = MutableStateFlow<String?>(null) }
