package uk.telvovio

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (surefire's name patterns leave it out): the README's start command. Runs the app as a
 * new user would, against the stand-in: opens the starting screen, types the stand-in's key, saves,
 * lets one poll happen, prints the live notification and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class TryApp {
    @Test
    fun run(): Unit = StandIn().use {
        val app = RuntimeEnvironment.getApplication()
        val prefs = Prefs(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<EditText>(R.id.apiKey).setText(StandIn.home().getString("apiKey"))
        main.findViewById<View>(R.id.save).performClick()

        // Robolectric only records the start; run the service as Android would.
        val service = Robolectric.buildService(LiveService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 60_000
        while (prefs.lastSummary == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(LiveService.NOTIF_ID)
        println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE))
        println("              " + n.extras.getCharSequence(Notification.EXTRA_TEXT))

        // Let the gauge's needle settle, then draw the whole page, scrolled part included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val page = (main.findViewById<ViewGroup>(R.id.pageHome)).getChildAt(0)
        val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(main.getColor(R.color.app_bg)); page.draw(this) }
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath}")
        service.destroy()
    }
}
