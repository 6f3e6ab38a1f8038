/*
 * Test helper: the Compose rules of the tests, with the effects on a StandardTestDispatcher whose
 * queue runs on the main thread. The plain rules run the app's coroutines on an unconfined
 * dispatcher, which resumes them on whatever thread wakes them: after a request, an IO worker.
 * Recompositions and frames then ran there, beside the main thread's own, and a state write that
 * came while Robolectric reset the main looper between two tests left Compose's main dispatcher
 * waiting for ever, so every later test of the JVM timed out ("Compose did not get idle"). Here a
 * resumed coroutine waits in the queue, which [Drain] empties each time the main looper idles.
 */
package it.selvitro.experience

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher

@OptIn(ExperimentalTestApi::class)
fun composeRule() = createComposeRule(Drain.dispatcher())

@OptIn(ExperimentalTestApi::class)
fun emptyComposeRule() = createEmptyComposeRule(Drain.dispatcher())

/** Fa girare sul thread principale le coroutine pronte del test in corso, a ogni attesa. */
private object Drain : IdlingResource {
    private var current: TestDispatcher? = null

    fun dispatcher(): TestDispatcher = StandardTestDispatcher().also {
        current = it
        if (this !in IdlingRegistry.getInstance().resources) IdlingRegistry.getInstance().register(this)
    }

    override fun getName() = "Drain"
    override fun isIdleNow() = true.also { current?.scheduler?.runCurrent() }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
}
