/*
 * Serialises an InsightsData snapshot to a JSON string and rebuilds it, with each DayStats history
 * entry handled by a matching pair of per-day converters. toJson writes every field and nests
 * dayToJson output under history. fromJson reads them back through optNum and optStr, so absent,
 * JSON-null, non-numeric or blank values all come back as null. Ints and longs are stored as JSON
 * numbers, read back as doubles, then narrowed.
 */
package uk.telvovio

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Snapshot of tariff, cost and usage data, persisted as JSON. `null` fields mean
 * "no data".
 */
data class InsightsData(
    val updated: Long = 0L,
    // current tariff
    val tariff: String? = null,
    val priceNow: Double? = null,
    val priceNext: Double? = null,
    val priceNextAt: Long? = null,
    // spend incurred so far today
    val elecCostToday: Double? = null,
    val gasCostToday: Double? = null,
    // today's electricity consumption per slot
    val todaySlots: List<Double> = emptyList(),
    // today's gas consumption per slot
    val todayGasSlots: List<Double> = emptyList(),
    // pence per slot today; null = no value for that slot
    val todaySlotPence: List<Double?> = emptyList(),
    // standing charges
    val elecStanding: Double? = null,
    val gasStanding: Double? = null,
    // electricity and gas meter point numbers
    val mpan: String? = null,
    val mprn: String? = null,
    val baseW: Int? = null,
    // per-day history
    val history: List<DayStats> = emptyList(),
    // last error message, if any
    val error: String? = null
) {
    @Throws(JSONException::class)
    fun toJson(): String {
        // Putting a Kotlin null into a JSONObject removes the key, so null fields are simply
        // absent from the output; optNum and optStr read absent keys as null on the way back.
        val o = JSONObject()
        o.put("updated", updated)
        o.put("tariff", tariff)
        o.put("priceNow", priceNow)
        o.put("priceNext", priceNext)
        o.put("priceNextAt", priceNextAt)
        o.put("elecCostToday", elecCostToday)
        o.put("gasCostToday", gasCostToday)
        o.put("todaySlots", JSONArray(todaySlots))
        o.put("todayGasSlots", JSONArray(todayGasSlots))
        // Missing slot prices are written as explicit JSON null so every later price keeps its
        // slot index; fromJson turns those entries back into null through isNull.
        o.put("todaySlotPence", JSONArray().apply { todaySlotPence.forEach { put(it ?: JSONObject.NULL) } })
        o.put("elecStanding", elecStanding)
        o.put("gasStanding", gasStanding)
        o.put("mpan", mpan)
        o.put("mprn", mprn)
        o.put("baseW", baseW)
        o.put("error", error)
        val h = JSONArray()
        for (d in history) h.put(dayToJson(d))
        o.put("history", h)
        return o.toString()
    }

    companion object {
        /**
         * Returns null for a null input and for any parse failure, so corrupt stored text reads
         * the same as having no snapshot. Slot arrays read non-numeric entries as 0.0, while
         * todaySlotPence keeps nulls.
         */
        fun fromJson(s: String?): InsightsData? {
            if (s == null) return null
            return try {
                val o = JSONObject(s)
                // priceNextAt and baseW pass through optNum as doubles and are then narrowed, so a
                // stored baseW of 3.7 becomes 3.
                InsightsData(
                    updated = o.optLong("updated"),
                    tariff = optStr(o, "tariff"),
                    priceNow = optNum(o, "priceNow"),
                    priceNext = optNum(o, "priceNext"),
                    priceNextAt = optNum(o, "priceNextAt")?.toLong(),
                    elecCostToday = optNum(o, "elecCostToday"),
                    gasCostToday = optNum(o, "gasCostToday"),
                    todaySlots = o.optJSONArray("todaySlots")?.let { a -> (0 until a.length()).map { a.optDouble(it, 0.0) } } ?: emptyList(),
                    todayGasSlots = o.optJSONArray("todayGasSlots")?.let { a -> (0 until a.length()).map { a.optDouble(it, 0.0) } } ?: emptyList(),
                    todaySlotPence = o.optJSONArray("todaySlotPence")?.let { a ->
                        (0 until a.length()).map { if (a.isNull(it)) null else a.optDouble(it) }
                    } ?: emptyList(),
                    elecStanding = optNum(o, "elecStanding"),
                    gasStanding = optNum(o, "gasStanding"),
                    mpan = optStr(o, "mpan"),
                    mprn = optStr(o, "mprn"),
                    baseW = optNum(o, "baseW")?.toInt(),
                    history = OctopusApi.objects(o.optJSONArray("history")).map(::dayFromJson),
                    error = optStr(o, "error")
                )
            } catch (e: Exception) {
                null
            }
        }

        /**
         * JSONObject.put rejects non-finite numbers such as NaN with a JSONException, which
         * propagates to the caller, as it also does from toJson.
         */
        @Throws(JSONException::class)
        fun dayToJson(d: DayStats): JSONObject = JSONObject().apply {
            put("date", d.date)
            put("elecKwh", d.elecKwh)
            put("gasKwh", d.gasKwh)
            put("elecCost", d.elecCost)
            put("gasCost", d.gasCost)
            put("baseW", d.baseW)
            put("fetchedAt", d.fetchedAt)
            if (d.elecSlots.isNotEmpty()) {
                // Each slot value is rounded to three decimals. For example, 0.12345 becomes
                // round(123.45) = 123, which is then 0.123. Empty slot lists are left out, and
                // dayFromJson reads a missing array as an empty list.
                val a = JSONArray(); d.elecSlots.forEach { a.put(Math.round(it * 1000.0) / 1000.0) }; put("elecSlots", a)
            }
            if (d.gasSlots.isNotEmpty()) {
                val a = JSONArray(); d.gasSlots.forEach { a.put(Math.round(it * 1000.0) / 1000.0) }; put("gasSlots", a)
            }
        }

        /**
         * Unlike the other per-day numbers, elecKwh falls back to 0.0 instead of null when it is
         * missing or non-numeric, and fetchedAt falls back to 0.
         */
        fun dayFromJson(j: JSONObject) = DayStats(
            date = j.optString("date"),
            elecKwh = j.optDouble("elecKwh", 0.0),
            gasKwh = optNum(j, "gasKwh"),
            elecCost = optNum(j, "elecCost"),
            gasCost = optNum(j, "gasCost"),
            baseW = optNum(j, "baseW")?.toInt(),
            fetchedAt = j.optLong("fetchedAt"),
            elecSlots = j.optJSONArray("elecSlots")?.let { a -> (0 until a.length()).map { a.optDouble(it, 0.0) } } ?: emptyList(),
            gasSlots = j.optJSONArray("gasSlots")?.let { a -> (0 until a.length()).map { a.optDouble(it, 0.0) } } ?: emptyList()
        )

        // null when the key is absent, JSON null or not numeric
        private fun optNum(o: JSONObject, k: String): Double? =
            if (o.isNull(k)) null else o.optDouble(k, Double.NaN).takeIf { !it.isNaN() }
        // null when the key is absent, JSON null or blank
        private fun optStr(o: JSONObject, k: String): String? =
            if (o.isNull(k)) null else o.optString(k).takeIf { it.isNotBlank() }
    }
}
