/*
 * Checks that the About page offers only a newer release. For each feed version it resets the last
 * check time and opens About to start a check. It then waits for UpdateCheck to hold that
 * release's link. Finally it compares what UpdateCheck reports with the notice lines a reopened
 * page shows.
 */
package uk.telvovio

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The About page's update notice, from the releases feed. This build is 2.0.1. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun onlyANewerReleaseIsOffered() {
        // Each pair is a feed version and the expected offer: a newer version, one equal to this
        // build, and an older one.
        for ((latest, offered) in listOf("2.1.0" to "2.1.0", "2.0.1" to null, "1.10.0" to null)) {
            StandIn(StandIn.home().put("latestVersion", latest)).use {
                // As if a day had passed since the feed was last read.
                Prefs(app).setLong("update_checkedAt", 0L)
                about()
                val deadline = System.currentTimeMillis() + 10_000
                // The link is set some time after About opens, so this checks every 50 ms for up
                // to 10 seconds.
                while (!UpdateCheck.url(app).endsWith("/v$latest") && System.currentTimeMillis() < deadline) {
                    Thread.sleep(50)
                }
                assertEquals(latest, offered, UpdateCheck.available(app))
                val notices = texts(about()).filter { it.startsWith("Version ") && it.endsWith(" is available") }
                assertEquals(listOfNotNull(offered?.let { app.getString(R.string.update_available, it) }), notices)
            }
        }
    }

    private fun about(): View = Robolectric.buildActivity(AboutActivity::class.java).setup().get().window.decorView

    /**
     * Collects the text of every TextView under a view, depth first.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
