package uk.telvovio

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * The Quick Settings tile: shows the latest demand and whether the live service runs; a tap starts
 * or stops it. LiveService asks for a refresh after each poll through requestListeningState.
 */
class LiveTile : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        show(Prefs(this).running)
    }

    override fun onClick() {
        super.onClick()
        val running = Prefs(this).running
        if (running) LiveService.start(this, LiveService.ACTION_STOP) else LiveService.start(this)
        // The service sets prefs.running only once it handles the intent, and a stop asks for no
        // tile refresh, so the tile shows the new state at once.
        show(!running)
    }

    private fun show(running: Boolean) {
        val tile = qsTile ?: return
        tile.label = Prefs(this).loadReading()?.demandWatts?.let { LiveService.formatWatts(it) }
            ?: getString(R.string.tile_label)
        tile.state = if (running) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }
}
