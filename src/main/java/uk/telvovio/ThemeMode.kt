package uk.telvovio

import android.app.Activity
import android.content.res.Configuration

/**
 * App-wide theme override. Applied per Activity via
 * applyOverrideConfiguration() so values-night resources resolve accordingly.
 */
object ThemeMode {
    const val DEVICE = 0      // follow system
    const val LIGHT = 1       // force day
    const val DARK = 2        // force night

    /** Applies the saved mode to the Activity. Must run before the
     *  Activity's resources are first used. */
    fun apply(activity: Activity) {
        // Any unknown stored value falls through to DEVICE.
        val night = when (Prefs(activity).theme) {
            LIGHT -> Configuration.UI_MODE_NIGHT_NO
            DARK -> Configuration.UI_MODE_NIGHT_YES
            else -> return   // DEVICE: leave the configuration untouched
        }
        // A fresh Configuration is used so only uiMode overrides the base configuration.
        val config = Configuration()
        config.uiMode = night
        // This throws if the Activity's resources were already used, so call it early in onCreate.
        activity.applyOverrideConfiguration(config)
    }
}
