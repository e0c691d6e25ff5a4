package uk.telvovio

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Tells the About page whether a newer version has been released. The answer comes from the last
 * reading of the releases feed kept in Prefs; the feed is read again off the main thread, at most
 * once a day, so the About page never waits on the network.
 */
object UpdateCheck {
    private const val K_LATEST = "update_latest"     // the feed's newest version, without its "v"
    private const val K_URL = "update_url"           // that release's page
    private const val K_CHECKED = "update_checkedAt" // when the feed was last asked
    private const val DAY_MS = 24L * 60 * 60 * 1000
    private const val RELEASES = "${AboutActivity.REPO}/releases"

    /** The releases feed. The JVM property "telvovio.releases" points the app at another, such as a local stand-in. */
    val FEED: String get() = System.getProperty("telvovio.releases") ?: "$RELEASES/latest"

    /** The newer version's name, or null when the feed, as last read, lists none above this build. */
    fun available(context: Context): String? {
        val prefs = Prefs(context)
        val now = System.currentTimeMillis()
        if (now - prefs.long(K_CHECKED) >= DAY_MS) {
            // Stamped before asking, so a feed that fails is also asked only once a day.
            prefs.setLong(K_CHECKED, now)
            Thread { fetch(prefs) }.start()
        }
        return prefs.str(K_LATEST)?.takeIf { newer(it, BuildConfig.VERSION_NAME) }
    }

    /** The page to open for the newer version. */
    fun url(context: Context): String = Prefs(context).str(K_URL) ?: RELEASES

    private fun fetch(prefs: Prefs) {
        try {
            val conn = (URL(FEED).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 20_000
                setRequestProperty("User-Agent", "TelvoVio-Android")
            }
            try {
                if (conn.responseCode !in 200..299) return
                val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                prefs.setStr(K_LATEST, o.getString("tag_name").removePrefix("v"))
                prefs.setStr(K_URL, o.optString("html_url").ifBlank { null })
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            // No answer today: the last one kept stands until tomorrow's try.
        }
    }

    /** Dotted parts compared as numbers, so 2.0.10 is above 2.0.9; a missing part counts as 0. */
    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c > 0
        }
        return false
    }
}
