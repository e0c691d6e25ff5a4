/*
 * Checks the quick settings tile against the stored preferences. With no reading it shows a plain
 * label and is inactive. With a saved reading and the running flag set it shows the demand in
 * watts and is active. Each click sends LiveService a stop or start intent and flips the tile's
 * state at once.
 */
package uk.telvovio

import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveTileTest {
    @Test
    fun tileShowsTheDemandAndTogglesTheLiveService() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = Prefs(app)
        val service = Robolectric.buildService(LiveTile::class.java).create().get()
        service.onStartListening()
        assertEquals("Live energy", service.qsTile.label)
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)

        prefs.saveReading(Reading(640, 3.1, "09:15", System.currentTimeMillis()))
        prefs.running = true
        service.onStartListening()
        assertEquals("640 W", service.qsTile.label)
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)

        // Robolectric only records the intent sent by onClick, so LiveService never runs and the
        // running flag stays as it was; the test clears the flag itself before the next click.
        service.onClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(LiveService.ACTION_STOP, stop.action)
        assertEquals(LiveService::class.java.name, stop.component?.className)
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)

        prefs.running = false
        service.onClick()
        assertEquals(LiveService.ACTION_START, shadowOf(app).nextStartedService.action)
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
    }
}
