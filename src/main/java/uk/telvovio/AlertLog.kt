/*
 * Keeps a newest-first log of raised alerts as a JSON array in Prefs. add reads the stored list
 * through load, puts a timestamped entry at the front, trims it and writes the whole array back.
 * Stored text that cannot be parsed loads as an empty list, so the next add starts over.
 */
package uk.telvovio

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * A short memory of the alerts raised, newest first. Capped to the eight most
 * recent.
 */
object AlertLog {
    private const val KEY = "alertLog"
    private const val MAX = 8

    data class Entry(val id: Int, val title: String, val text: String, val at: Long)

    fun add(context: Context, id: Int, title: String, text: String) {
        val prefs = Prefs(context)
        val current = load(context).toMutableList()
        current.add(0, Entry(id, title, text, System.currentTimeMillis()))
        val arr = JSONArray()
        /**
         * Trimming after the prepend drops the oldest entries, so a ninth add keeps the new entry
         * plus the seven before it.
         */
        for (e in current.take(MAX)) {
            arr.put(JSONObject().put("id", e.id).put("title", e.title).put("text", e.text).put("at", e.at))
        }
        prefs.setStr(KEY, arr.toString())
    }

    fun load(context: Context): List<Entry> = try {
        val a = JSONArray(Prefs(context).str(KEY) ?: "[]")
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // Missing fields read as 0 or an empty string instead of failing the whole load.
            Entry(o.optInt("id"), o.optString("title"), o.optString("text"), o.optLong("at"))
        }
    } catch (e: Exception) { emptyList() }
}
