/*
 * The host part of the start command. Android is the host here in the form of Robolectric: this
 * starts the stand-in server, points the app at it, launches MainActivity and saves a PNG of the
 * first screen as target/start.png. It does no more than that. Run (see README):
 *   mvn -q test -Dtest=StartApp
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import it.selvitro.experience.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StandInServer().start()
        System.setProperty("selvitro.apiBaseUrl", server.url)
        System.setProperty("selvitro.authBaseUrl", server.authUrl)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: target/start.png (stand-in server at ${server.url})")
        server.stop()
    }
}
