/*
 * Holds a process-wide counter that only ever goes up, exposed read-only; callers bump it and
 * collectors re-fetch on each new value.
 */
package it.selvitro.experience.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Counter increasing at every "the underlying data may have changed" moment (such as a
 * demo mode toggle). Observers of [token] can re-fetch whenever it changes.
 */
object DataRefresh {
    private val _token = MutableStateFlow(0)
    val token: StateFlow<Int> = _token.asStateFlow()

    fun bump() {
        // Each increment produces a value never seen before, so a StateFlow, which drops equal
        // values, cannot swallow a bump.
        _token.value += 1
    }
}
