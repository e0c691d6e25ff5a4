package uk.telvovio

import android.service.quicksettings.TileService

/** The Quick Settings tile. */
class LiveTile : TileService()
