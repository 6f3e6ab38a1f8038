/*
 * Switches the app between its normal data source and an in-memory DemoBackend built from bundled
 * assets. Entering stores the backend before raising the active flag, then bumps DataRefresh so
 * observers reload; exiting clears both and bumps again.
 */
package it.selvitro.experience.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Centralised Demo Mode flag. The flag lives in process memory only.
 */
object DemoMode {
    const val EMAIL = "demo@example.com"

    /** The fake backend behind demo mode — set on [enter] and cleared on [exit]. */
    @Volatile
    var backend: DemoBackend? = null
        /**
         * Only enter and exit can change the backend, so it stays tied to the active flag.
         */
        private set

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    fun isActive(): Boolean = _active.value

    /** Turn demo mode on with the bundled fixtures (`assets/demo/`). */
    fun enter(context: Context) {
        // The whole fixture file is read into memory first; if the asset cannot be opened, the
        // exception propagates and demo mode stays off.
        val raw = context.assets.open("demo/demo-data.json").bufferedReader().use { it.readText() }
        enter(DemoBackend(raw, "file:///android_asset/demo/", File(context.cacheDir, "demo-media")))
    }

    /** Turn demo mode on with an explicit backend. */
    fun enter(backend: DemoBackend) {
        // The backend is assigned before the flag flips, so anything reacting to active already
        // finds it set.
        this.backend = backend
        _active.value = true
        DataRefresh.bump()   // signal that the data source changed
    }

    /** Turn demo mode off. */
    fun exit() {
        // This guard turns repeat exit calls into no-ops, so they trigger no extra refresh.
        if (!_active.value) return
        _active.value = false
        backend = null
        DataRefresh.bump()
    }
}
