/*
 * Test helper: registers androidx's ComponentActivity with Robolectric's package manager, so that
 * createComposeRule() can launch it although the app's manifest does not declare it. Use it as the
 * outer rule: @get:Rule(order = 0) val activity = ComponentActivityRule().
 */
package it.selvitro.experience

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

class ComponentActivityRule : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}
