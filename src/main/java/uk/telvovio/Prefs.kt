/*
 * Keeps every setting and cached value in one private SharedPreferences file, each typed property
 * reading and writing its own string key. Absent keys fall back to a fixed default: null for text,
 * 0 for longs, and a per-setting default for flags and numbers. Doubles go in as the raw bits of a
 * long, and the latest Reading goes in as a single JSON string. Each write is committed before it
 * returns, so a read straight after, in any instance, sees it.
 */
package uk.telvovio

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The app's one settings store. Every setting, cached API value and the last reading live in one
 * SharedPreferences file, so a new Prefs(context) anywhere sees the same values.
 */
class Prefs(context: Context) {
    /**
     * The file name is fixed, so every Prefs built from any Context opens the same file.
     */
    private val sp: SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Returns null when the key was never set or was removed by setStr(key, null).
     */
    fun str(key: String): String? = sp.getString(key, null)

    /** A null value removes the key. */
    fun setStr(key: String, value: String?) = edit { if (value == null) remove(key) else putString(key, value) }

    /**
     * An unset key reads as 0, so tokenExpires, syncTime and the like start at 0 until first
     * written.
     */
    fun long(key: String): Long = sp.getLong(key, 0L)

    fun setLong(key: String, value: Long) = edit { putLong(key, value) }

    /**
     * Each property's string is the stored key: changing one leaves the saved value under the old
     * key and the getter falls back to its default.
     */
    var apiKey: String? get() = str("apiKey"); set(v) = setStr("apiKey", v)
    var relayUrl: String? get() = str("relayUrl"); set(v) = setStr("relayUrl", v)
    /** The relay has sent ready-made insights (history, rates), so costs can be shown without a key. */
    var relayHistory: Boolean get() = bool("relayHistory", false); set(v) = setBool("relayHistory", v)
    var accountNumber: String? get() = str("accountNumber"); set(v) = setStr("accountNumber", v)
    var foundAccount: String? get() = str("foundAccount"); set(v) = setStr("foundAccount", v)
    var token: String? get() = str("token"); set(v) = setStr("token", v)
    var tokenExpires: Long get() = long("tokenExpires"); set(v) = setLong("tokenExpires", v)
    var deviceId: String? get() = str("deviceId"); set(v) = setStr("deviceId", v)
    var gasDeviceId: String? get() = str("gasDeviceId"); set(v) = setStr("gasDeviceId", v)
    var syncDay: String? get() = str("syncDay"); set(v) = setStr("syncDay", v)
    var syncTime: Long get() = long("syncTime"); set(v) = setLong("syncTime", v)
    /**
     * syncTodayWh and lastTodayWh fall back to 0.0 when absent, while syncMeterWh and the gas
     * doubles stay null.
     */
    var syncTodayWh: Double get() = dbl("syncTodayWh") ?: 0.0; set(v) = setDbl("syncTodayWh", v)
    var syncMeterWh: Double? get() = dbl("syncMeterWh"); set(v) = setDbl("syncMeterWh", v)
    var lastTodayWh: Double get() = dbl("lastTodayWh") ?: 0.0; set(v) = setDbl("lastTodayWh", v)
    var lastDirectAt: Long get() = long("lastDirectAt"); set(v) = setLong("lastDirectAt", v)
    var gasKwh: Double? get() = dbl("gasKwh"); set(v) = setDbl("gasKwh", v)
    var gasAt: String? get() = str("gasAt"); set(v) = setStr("gasAt", v)
    var gasKw: Double? get() = dbl("gasKw"); set(v) = setDbl("gasKw", v)
    /**
     * Written with putInt, not setLong; SharedPreferences throws ClassCastException when a key is
     * read back as a different type, so each key must keep its one type.
     */
    var gasRunMinutes: Int get() = sp.getInt("gasRunMinutes", 0); set(v) = edit { putInt("gasRunMinutes", v) }
    var gasRunSince: String? get() = str("gasRunSince"); set(v) = setStr("gasRunSince", v)
    var gasDay: String? get() = str("gasDay"); set(v) = setStr("gasDay", v)
    var gasFetched: Long get() = long("gasFetched"); set(v) = setLong("gasFetched", v)

    var running: Boolean get() = bool("running", false); set(v) = setBool("running", v)
    /**
     * Defaults to 60 seconds until a cadence is picked.
     */
    var intervalSeconds: Long get() = sp.getLong("intervalSeconds", 60L); set(v) = setLong("intervalSeconds", v)
    var devMode: Boolean get() = bool("devMode", false); set(v) = setBool("devMode", v)
    var lastError: String? get() = str("lastError"); set(v) = setStr("lastError", v)
    var lastSummary: String? get() = str("lastSummary"); set(v) = setStr("lastSummary", v)

    var gasAlert: Boolean get() = bool("gasAlert", true); set(v) = setBool("gasAlert", v)
    /**
     * The default comes from LiveService.GAS_ALERT_MINUTES.
     */
    var gasAlertMinutes: Int get() = sp.getInt("gasAlertMinutes", LiveService.GAS_ALERT_MINUTES); set(v) = edit { putInt("gasAlertMinutes", v) }
    var gasAlertSentFor: String? get() = str("gasAlertSentFor"); set(v) = setStr("gasAlertSentFor", v)
    var mutedGasRun: String? get() = str("mutedGasRun"); set(v) = setStr("mutedGasRun", v)
    var highAlert: Boolean get() = bool("highAlert", true); set(v) = setBool("highAlert", v)
    /**
     * Kept as a float, default 3 kW; its key must never be written with setDbl's long.
     */
    var highKw: Float get() = sp.getFloat("highKw", 3f); set(v) = edit { putFloat("highKw", v) }
    var highMinutes: Int get() = sp.getInt("highMinutes", 10); set(v) = edit { putInt("highMinutes", v) }
    var mutedHighSince: Long get() = long("mutedHighSince"); set(v) = setLong("mutedHighSince", v)
    var stickyWarnings: Boolean get() = bool("stickyWarnings", false); set(v) = setBool("stickyWarnings", v)
    var offlineAlert: Boolean get() = bool("offlineAlert", true); set(v) = setBool("offlineAlert", v)
    var cheapAlert: Boolean get() = bool("cheapAlert", false); set(v) = setBool("cheapAlert", v)
    /**
     * Goes through dbl, so it is stored as long bits, with 10.0 pence when unset.
     */
    var cheapPence: Double get() = dbl("cheapPence") ?: 10.0; set(v) = setDbl("cheapPence", v)
    var summaryAlert: Boolean get() = bool("summaryAlert", false); set(v) = setBool("summaryAlert", v)
    var summaryHour: Int get() = sp.getInt("summaryHour", 8); set(v) = edit { putInt("summaryHour", v) }
    var theme: Int get() = sp.getInt("theme", ThemeMode.DEVICE); set(v) = edit { putInt("theme", v) }
    var widgetOpensApp: Boolean get() = bool("widgetOpensApp", false); set(v) = setBool("widgetOpensApp", v)

    /** A key or a relay is set, so there is somewhere to read the meter from. */
    val isConfigured: Boolean get() = !apiKey.isNullOrBlank() || !relayUrl.isNullOrBlank()

    /** Costs can be worked out: Octopus is reachable with a key, or the relay has sent history. */
    val hasCosts: Boolean get() = !apiKey.isNullOrBlank() || relayHistory

    /**
     * Any failure returns null instead of throwing: no saved reading, malformed JSON, or a missing
     * required todayKwh, readAt or fetchedAt.
     */
    fun loadReading(): Reading? = try {
        str(K_READING)?.let { JSONObject(it) }?.let { o ->
            fun s(k: String) = if (o.isNull(k)) null else o.getString(k)
            // isNull is true both for an absent key and for JSON null, so unsaved optional fields
            // come back as null.
            fun d(k: String) = if (o.isNull(k)) null else o.getDouble(k)
            // viaServer and gasRunMinutes use the opt getters, so a reading saved without them
            // loads as false and 0.
            Reading(
                demandWatts = if (o.isNull("demandWatts")) null else o.getInt("demandWatts"),
                todayKwh = o.getDouble("todayKwh"),
                readAt = o.getString("readAt"),
                fetchedAt = o.getLong("fetchedAt"),
                gasTodayKwh = d("gasTodayKwh"),
                gasReadAt = s("gasReadAt"),
                viaServer = o.optBoolean("viaServer"),
                gasKw = d("gasKw"),
                gasRunMinutes = o.optInt("gasRunMinutes"),
                gasRunSince = s("gasRunSince"),
                readAtMs = if (o.isNull("readAtMs")) null else o.getLong("readAtMs"),
            )
        }
    } catch (e: Exception) { null }

    /**
     * With org.json, put with a null value removes the key, so null fields are simply left out and
     * loadReading reads them back as null.
     */
    fun saveReading(r: Reading) = setStr(K_READING, JSONObject()
        .put("demandWatts", r.demandWatts).put("todayKwh", r.todayKwh).put("readAt", r.readAt)
        .put("fetchedAt", r.fetchedAt).put("gasTodayKwh", r.gasTodayKwh).put("gasReadAt", r.gasReadAt)
        .put("viaServer", r.viaServer).put("gasKw", r.gasKw).put("gasRunMinutes", r.gasRunMinutes)
        .put("gasRunSince", r.gasRunSince).put("readAtMs", r.readAtMs).toString())

    /**
     * Removes the reading, so loadReading returns null until the next saveReading.
     */
    fun clearReading() = setStr(K_READING, null)

    /** Forget what was fetched for the previous account: meter device ids, the day's sync and gas state. */
    fun clearCachedApiState() = edit {
        // These strings must match the property keys above. The key, relay, token, account and
        // alert settings are not touched here.
        for (k in listOf("deviceId", "gasDeviceId", "syncDay", "syncTime", "syncTodayWh", "syncMeterWh",
            "lastTodayWh", "gasKwh", "gasAt", "gasKw", "gasRunMinutes", "gasRunSince", "gasDay", "gasFetched")) remove(k)
    }

    /** Removes every key that [drop] picks. */
    fun removeAll(drop: (String) -> Boolean) = edit { sp.all.keys.filter(drop).forEach { remove(it) } }

    /**
     * The default is given by each property, for example true for gasAlert and false for
     * cheapAlert.
     */
    private fun bool(key: String, default: Boolean) = sp.getBoolean(key, default)
    private fun setBool(key: String, value: Boolean) = edit { putBoolean(key, value) }

    // Doubles are kept as their raw bits, so no precision is lost; null removes the key.
    private fun dbl(key: String): Double? = if (sp.contains(key)) Double.fromBits(sp.getLong(key, 0L)) else null
    /**
     * A double such as 28.62 is stored as its 64-bit pattern. dbl checks contains first, because a
     * missing key would otherwise read as bits 0, which is 0.0.
     */
    private fun setDbl(key: String, value: Double?) = edit { if (value == null) remove(key) else putLong(key, value.toRawBits()) }

    // commit, not apply: the service's poll thread and a widget's fetch thread read back at once.
    private inline fun edit(block: SharedPreferences.Editor.() -> Unit) { sp.edit().apply(block).commit() }

    /**
     * FILE names the file on disk: a different name would open an empty store.
     */
    private companion object {
        const val FILE = "telvovio"
        const val K_READING = "reading"
    }
}
