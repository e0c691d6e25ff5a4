package uk.telvovio

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches a live reading from the user's relay server, or straight from
 * Octopus Energy's GraphQL API using an API key.
 */
class OctopusApi(context: Context) {
    private val prefs = Prefs(context)

    /**
     * No internet? Say so plainly instead of dumping a stack trace. Network
     * failures can arrive wrapped in other exceptions, so walk the cause
     * chain rather than checking only the outer one.
     */
    fun fetch(): Reading {
        try {
            return fetchAny()
        } catch (e: Exception) {
            // Walks the whole cause chain. The first network-type cause found turns the failure
            // into the offline message.
            var cur: Throwable? = e
            while (cur != null) {
                when (cur) {
                    is UnknownHostException,
                    is ConnectException,
                    is NoRouteToHostException,
                    is SocketTimeoutException ->
                        throw ApiException("No internet connection. It will update when you're back online.")
                }
                cur = cur.cause
            }
            // Anything else is rethrown unchanged.
            throw e
        }
    }

    private fun fetchAny(): Reading {
        // The user's own relay first, if one is set.
        val relay = prefs.relayUrl?.trim().orEmpty()
        if (relay.isNotEmpty()) {
            try {
                return fetchFromServer(relay)
            } catch (e: Exception) {
                // Only a message the relay itself sent (ok=false, or its 401 asking for a token) is
                // passed on. Other HTTP errors, bad JSON and network failures all show as "Relay offline".
                val reason = if (e is ApiException && e.code == RELAY_SAID) e.message ?: "Relay error"
                             else "Relay offline"

                val noKey = prefs.apiKey.isNullOrBlank()
                val since = System.currentTimeMillis() - prefs.lastDirectAt

                // No key on the device: there is no direct route to Octopus,
                // so report the relay's problem.
                if (noKey) {
                    throw ApiException(reason)
                }
                // Otherwise fall back to Octopus directly, at most once a minute.
                if (since < 60_000) {
                    throw ApiException("$reason - using Octopus once a minute")
                }
            }
        }
        if (prefs.apiKey.isNullOrBlank()) throw ApiException("Add your API key in the app")
        // The stamp is set before the call, so a direct attempt that fails still counts toward the
        // once-a-minute limit.
        prefs.lastDirectAt = System.currentTimeMillis()
        return fetchDirect()
    }

    private fun fetchFromServer(base: String): Reading {
        // Accept the base ("host:8421"), a full "/api/live" URL, or anything with a ?token=
        val withScheme = if ("://" in base) base else "http://$base"
        var uri = Uri.parse(withScheme)
        // If they gave no path, we wanted the live endpoint.
        if (uri.path.isNullOrEmpty() || uri.path == "/") uri = uri.buildUpon().path("/api/live").build()

        val conn = (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4_000; readTimeout = 6_000
            setRequestProperty("User-Agent", "TelvoVio-Android")
        }
        try {
            val code = conn.responseCode
            // A 401 means the relay wants a token in its address.
            if (code == 401) throw ApiException("Relay needs ?token=… in its address", RELAY_SAID)
            if (code !in 200..299) throw ApiException("Relay error $code")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val j = JSONObject(body)
            // The RELAY_SAID code marks this message as the relay's own, so fetchAny shows it as
            // is.
            if (!j.optBoolean("ok", false)) throw ApiException("Relay: " + j.optString("status", "not ready"), RELAY_SAID)

            val zone = ZoneId.systemDefault()
            // A JSON null or NaN demand becomes null rather than 0. Other values are rounded to
            // whole watts.
            val demand = if (j.isNull("demandW")) null else j.optDouble("demandW").takeIf { !it.isNaN() }?.let { Math.round(it).toInt() }
            val today = j.optDouble("todayKwh", 0.0).takeIf { !it.isNaN() } ?: 0.0
            val readAt = hhmm(zone, j.optString("readAt", null)) ?: "--:--"
            val gasOn = j.optBoolean("hasGas", false)
            // Gas fields stay null when the relay says there is no gas.
            val gasKwh = if (gasOn) j.optDouble("gasKwh", 0.0).let { if (it.isNaN()) 0.0 else it } else null
            val gasAt = if (gasOn) hhmm(zone, j.optString("gasAt", null)) else null
            val gasKw = if (gasOn) j.optDouble("gasKw", 0.0).let { if (it.isNaN()) 0.0 else it } else null
            val gasRun = if (gasOn) j.optInt("gasRunMinutes", 0) else 0
            val gasSince = if (gasOn) hhmm(zone, j.optString("gasRunSince", null)) else null
            val readAtMs = epoch(j.optString("readAt", null))
            return Reading(
                demandWatts = demand, todayKwh = today, readAt = readAt, fetchedAt = System.currentTimeMillis(),
                gasTodayKwh = gasKwh, gasReadAt = gasAt, viaServer = true,
                gasKw = gasKw, gasRunMinutes = gasRun, gasRunSince = gasSince,
                readAtMs = readAtMs,
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Builds the URL of another relay [path] from the relay address the user
     * already set, so they never add another URL.
     *
     * The address might be the base ("host:8421"), "…/api/live", or "…/api"
     * - strip a trailing "/api/live" or "/api" to get the relay's root, then
     * append [path]. Any other path gives null.
     */
    internal fun relayAddress(base: String, path: String): String? {
        val withScheme = if ("://" in base) base else "http://$base"
        val u = Uri.parse(withScheme)
        val apiDir = (u.path ?: "").trimEnd('/').let {
            when {
                it.isEmpty() -> ""
                it.endsWith("/api/live") -> it.removeSuffix("/api/live")
                it.endsWith("/api") -> it.removeSuffix("/api")
                else -> return null   // a sub-path we don't understand
            }
        }
        return u.buildUpon().path(apiDir + path).build().toString()
    }

    /**
     * GET a relay path and return its JSON, or null if the relay answers 404.
     * Throws if the relay is unreachable or reports an error.
     */
    internal fun relayJson(url: String): JSONObject? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6_000; readTimeout = 15_000
            setRequestProperty("User-Agent", "TelvoVio-Android")
        }
        try {
            val code = conn.responseCode
            // A 404 means the relay lacks this path, so the caller gets null instead of an error.
            if (code == 404) return null
            if (code == 401) throw ApiException("Relay needs ?token=… in its address")
            if (code !in 200..299) throw ApiException("Relay error $code")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(body)
        } finally {
            conn.disconnect()
        }
    }

    private fun fetchDirect(): Reading {
        return try {
            fetchOnce()
        } catch (e: ApiException) {
            // A KT-CT-11xx error with a cached token: drop the token and
            // retry once with a fresh one.
            if (e.code?.startsWith("KT-CT-11") == true && prefs.token != null) {
                prefs.token = null                 // force a new token
                fetchOnce()                        // retry once
            } else throw e
        }
    }

    /** One full fetch using the current token. */
    private fun fetchOnce(): Reading {
        val token = token()
        val deviceId = deviceId(token)
        val zone = ZoneId.systemDefault()
        val now = ZonedDateTime.now(zone)
        val midnight = now.truncatedTo(ChronoUnit.DAYS)
        val iso = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val dev = clean(deviceId)
        val today = midnight.toLocalDate().toString()

        // Today's total: sum the half-hourly deltas from midnight, but only
        // re-sync that whole-day history every SYNC_EVERY_MS. Between syncs
        // the meter's cumulative reading is used to add on whatever has come
        // in since the last sync.
        val synced = prefs.syncDay == today && prefs.syncMeterWh != null &&
                System.currentTimeMillis() - prefs.syncTime < SYNC_EVERY_MS
        // When synced, this is empty, so the query asks only for the live reading. The "today"
        // array is then absent, and objects() turns it into an empty list.
        val todayGql = if (synced) "" else """
              today: smartMeterTelemetry(deviceId: "$dev", grouping: HALF_HOURLY,
                start: "${midnight.withNano(0).format(iso)}", end: "${now.withNano(0).format(iso)}") { readAt consumptionDelta }"""
        val query = "query { live: smartMeterTelemetry(deviceId: \"$dev\") { readAt demand consumption } $todayGql }"

        val data = graphql(query, token)

        // Picks the entry whose readAt sorts last as text. For ISO timestamps in one offset that
        // is the newest.
        val live = data.optJSONArray("live").objects().maxByOrNull { it.optString("readAt") }
            ?: throw ApiException("No live reading - is the Home Mini online?")
        // consumption = cumulative Wh on the meter; used to bridge the gap
        // between full syncs.
        val meterWh = if (live.isNull("consumption")) null else live.optDouble("consumption").takeIf { !it.isNaN() }
        val syncMeter = prefs.syncMeterWh

        // Between full syncs, today's total is the synced total plus the meter's climb since that
        // sync. For example, a synced 4200 Wh with the meter at 1,000,000 Wh and now 1,000,350 Wh
        // gives 4550 Wh (4.55 kWh). A missing reading or a meter that went backwards can't be
        // bridged, so the last total is reused and clearing syncMeterWh makes the next call do a
        // full sync.
        val todayWh = if (synced) {
            // Between full syncs, add on the meter's reading since the last sync.
            if (meterWh != null && syncMeter != null && meterWh >= syncMeter)
                prefs.syncTodayWh + (meterWh - syncMeter)
            else prefs.lastTodayWh.also { prefs.syncMeterWh = null }   // can't bridge: force a full sync next time
        } else {
            // Full re-sync of the whole day (every SYNC_EVERY_MS).
            val sum = data.optJSONArray("today").objects()
                .filter { !it.isNull("consumptionDelta") }
                .sumOf { it.optDouble("consumptionDelta", 0.0).takeIf { d -> !d.isNaN() } ?: 0.0 }
            prefs.syncDay = today
            prefs.syncTime = System.currentTimeMillis()
            prefs.syncTodayWh = sum
            prefs.syncMeterWh = meterWh
            sum
        }
        prefs.lastTodayWh = todayWh     // fallback when the meter reading can't be bridged
        val demandW = if (live.isNull("demand")) null else live.optDouble("demand").takeIf { !it.isNaN() }?.let { Math.round(it).toInt() }
        val readAt = try {
            // getString throws when readAt is missing. The catch then shows the raw string, which
            // is "" if it is absent.
            OffsetDateTime.parse(live.getString("readAt")).atZoneSameInstant(zone)
                .format(DateTimeFormatter.ofPattern("HH:mm"))
        } catch (e: Exception) { live.optString("readAt") }

        updateGas(token, midnight, now)

        // Wh to kWh.
        return Reading(demandW, todayWh / 1000.0, readAt, System.currentTimeMillis(),
            gasTodayKwh = prefs.gasKwh, gasReadAt = prefs.gasAt,
            gasKw = prefs.gasKw,
            gasRunMinutes = prefs.gasRunMinutes, gasRunSince = prefs.gasRunSince,
            readAtMs = epoch(live.optString("readAt", null)))
    }

    /**
     * Recompute today's gas use from the gas meter's half-hourly deltas, at
     * most every GAS_EVERY_MS (or on a new day). Gas has no instant "demand"
     * reading, so the last slot's usage is shown as the rate.
     */
    private fun updateGas(token: String, midnight: ZonedDateTime, now: ZonedDateTime) {
        val gasId = prefs.gasDeviceId
        // Null (not looked up) and NO_GAS both clear every gas value, so no stale gas is shown.
        if (gasId == null || gasId == NO_GAS) {
            prefs.gasKwh = null; prefs.gasAt = null; prefs.gasKw = null
            prefs.gasRunMinutes = 0; prefs.gasRunSince = null
            return                                               // no gas meter known
        }
        val today = midnight.toLocalDate().toString()
        // Re-read on a new day or once GAS_EVERY_MS has passed since the last good fetch.
        if (prefs.gasDay != today || System.currentTimeMillis() - prefs.gasFetched >= GAS_EVERY_MS) {
            val iso = DateTimeFormatter.ISO_OFFSET_DATE_TIME
            // Starting three hours early lets the rate and the current run see slots from before
            // midnight, so a run that crosses midnight shows its real start. The filter below
            // keeps those slots out of today's total.
            val start = midnight.minusHours(3)  // three hours before midnight
            try {
                val data = graphql("""query { gas: smartMeterTelemetry(deviceId: "${clean(gasId)}", grouping: HALF_HOURLY,
                     start: "${start.withNano(0).format(iso)}", end: "${now.withNano(0).format(iso)}") { readAt consumptionDelta } }""", token)
                // Slots from ~3 hours before midnight feed the rate; only
                // today's slots feed the total.
                val slots = data.optJSONArray("gas").objects()
                    .mapNotNull {
                        val v = it.optDouble("consumptionDelta", Double.NaN)
                        val at = try { OffsetDateTime.parse(it.optString("readAt")) } catch (_: Exception) { null }
                        if (v.isNaN() || at == null) null else at to v
                    }
                    .sortedBy { it.first }
                // A slot stamped exactly at midnight counts as today.
                val todaySlots = slots.filter { !it.first.isBefore(midnight.toOffsetDateTime()) }
                prefs.gasKwh = todaySlots.sumOf { it.second } / 1000.0
                val fmt = DateTimeFormatter.ofPattern("HH:mm")
                // The time of the last slot that used any gas, even if later slots were zero.
                prefs.gasAt = todaySlots.lastOrNull { it.second > 0 }
                    ?.first?.atZoneSameInstant(now.zone)?.format(fmt)
                // Average rate over the last half-hour slot, in kW.
                prefs.gasKw = (slots.lastOrNull()?.second ?: 0.0) / (1000.0 * 0.5)
                // Current run: count the trailing slots that used at least
                // GAS_ON_WH; the run started at the earliest of them.
                // asReversed walks from the newest slot back and stops at the first slot under 100
                // Wh. For example, trailing slots of 120, 300 and 150 Wh after a 40 Wh slot give a
                // 90-minute run. Because the list is reversed, run.lastOrNull() is the earliest
                // slot of the run.
                val run = slots.asReversed().takeWhile { it.second >= GAS_ON_WH }
                prefs.gasRunMinutes = run.size * 30
                prefs.gasRunSince = run.lastOrNull()?.first
                    ?.atZoneSameInstant(now.zone)?.format(fmt)
                prefs.gasDay = today
                prefs.gasFetched = System.currentTimeMillis()
            } catch (_: Exception) {
                // A failed gas fetch keeps the values already stored for today. gasFetched is not
                // updated, so the next call tries again rather than waiting GAS_EVERY_MS.
                if (prefs.gasDay != today) {   // never show yesterday's gas as today
                    prefs.gasKwh = 0.0; prefs.gasAt = null; prefs.gasKw = 0.0
                    prefs.gasRunMinutes = 0; prefs.gasRunSince = null
                }
            }
        }
    }

    /** A token that's still valid. */
    internal fun token(): String {
        val existing = prefs.token
        // The cached token is reused until its stored expiry.
        if (existing != null && prefs.tokenExpires > System.currentTimeMillis()) return existing

        val key = prefs.apiKey ?: throw ApiException("Add your API key in the app")
        val data = graphql("""
            mutation { obtainKrakenToken(input: { APIKey: "${clean(key)}" }) { token } }
        """.trimIndent(), null)
        val newToken = data.getJSONObject("obtainKrakenToken").getString("token")
        prefs.token = newToken
        // 50 × 60 × 1000 = 3,000,000 ms.
        prefs.tokenExpires = System.currentTimeMillis() + 50 * 60 * 1000 // reuse for 50 minutes
        return newToken
    }

    /**
     * Every account on this key with its postcode (when Octopus gives it).
     * The postcode can be null; callers must handle that.
     */
    internal fun accounts(token: String): List<OctopusAccount> {
        val data = try {
            graphql("query { viewer { accounts { number properties { postcode } } } }", token)
        } catch (e: ApiException) {
            // Unless the key itself was rejected, retry asking only for the
            // account numbers.
            if (e.code?.startsWith("KT-CT-11") == true) throw e
            graphql("query { viewer { accounts { number } } }", token)
        }
        return data.getJSONObject("viewer").optJSONArray("accounts").objects()
            .mapNotNull { acc ->
                val number = acc.optString("number").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val postcode = acc.optJSONArray("properties").objects()
                    .firstNotNullOfOrNull { prop ->
                        prop.optString("postcode").takeIf { it.isNotBlank() && it != "null" }
                    }
                OctopusAccount(number, postcode)
            }
            .distinctBy { it.number }
    }

    /**
     * The smart meters' device ids, looked up from the account's active
     * agreements (and cached). Export meter points are skipped when picking
     * the electricity meter.
     */
    internal fun deviceId(token: String): String {
        if (!Accounts.checked(prefs)) {
            // Only key/token errors stop the fetch. Any other failure to list accounts is ignored
            // here.
            try { Accounts.setList(prefs, accounts(token)) }
            catch (e: ApiException) { if (e.code?.startsWith("KT-CT-11") == true) throw e }
        }
        // The cached electricity id is returned only once gas has also been looked up. A
        // gasDeviceId of NO_GAS counts as looked up, so the account query runs at least once for
        // gas.
        prefs.deviceId?.let { if (prefs.gasDeviceId != null) return it }

        // Which account: the user's pick if we know it and it's still on the
        // key; otherwise the first found (and remember it). A pick that isn't
        // on the key is ignored rather than erroring.
        val known = Accounts.list(prefs)
        val chosen = prefs.accountNumber?.takeIf { it.isNotBlank() }
        // The stored pick is kept when the account list is empty (not loaded) or still contains
        // it. Otherwise the first listed account is used.
        val account = if (chosen != null && (known.isEmpty() || known.any { it.number == chosen }))
            chosen else (known.firstOrNull()?.number ?: throw ApiException("No account found for this API key"))
        prefs.foundAccount = account
        val data = graphql("""query { account(accountNumber: "${clean(account)}") { electricityAgreements(active: true) {
                 meterPoint { direction meters(includeInactive: false) { smartImportElectricityMeter { deviceId } } } }
               gasAgreements(active: true) { meterPoint { meters(includeInactive: false) { smartGasMeter { deviceId } } } } } }""", token).getJSONObject("account")

        // Takes the first non-blank gas device id, or stores NO_GAS so gas is not looked up again.
        data.optJSONArray("gasAgreements").objects()
            .flatMap { it.optJSONObject("meterPoint")?.optJSONArray("meters").objects() }
            .mapNotNull { it.optJSONObject("smartGasMeter")?.optString("deviceId")?.takeIf { d -> d.isNotBlank() } }
            .firstOrNull()?.also { prefs.gasDeviceId = it } ?: run { prefs.gasDeviceId = NO_GAS }

        data.optJSONArray("electricityAgreements").objects()
            .firstNotNullOfOrNull { agreement ->
                val mp = agreement.optJSONObject("meterPoint") ?: return@firstNotNullOfOrNull null
                // Export meter points are skipped, so only an import meter's id is picked.
                if (mp.optString("direction") == "EXPORT") return@firstNotNullOfOrNull null
                mp.optJSONArray("meters").objects()
                    .mapNotNull { it.optJSONObject("smartImportElectricityMeter")?.optString("deviceId")?.takeIf { d -> d.isNotBlank() } }
                    .firstOrNull()
            }
            ?.let { prefs.deviceId = it; return it }
        throw ApiException("No smart electricity meter found on this account")
    }

    internal fun graphql(query: String, token: String?): JSONObject {
        val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 15_000; readTimeout = 20_000; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "TelvoVio-Android/1.0")
            // The token goes in as is, with no "Bearer" prefix.
            token?.let { setRequestProperty("Authorization", it) }   // raw token, no "Bearer"
        }
        try {
            conn.outputStream.use { it.write(JSONObject().put("query", query).toString().toByteArray()) }
            val code = conn.responseCode
            // errorStream can be null, in which case the body is "" and the JSON parse below
            // throws "HTTP <code>".
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // Octopus returns 429 once we've polled too fast. Surface a clean
            // message instead of trying to parse the body as JSON.
            if (code == 429) throw ApiException("Rate limited by Octopus - slowing down", "RATE")
            val json = try { JSONObject(body) } catch (e: Exception) {
                throw ApiException("HTTP $code from Octopus")
            }
            // GraphQL errors are checked before the HTTP status, so an error code such as
            // KT-CT-1111 reaches callers even on a non-2xx reply. fetchDirect, accounts and
            // deviceId rely on that code.
            val errors = json.optJSONArray("errors")
            if (errors != null && errors.length() > 0) {
                val first = errors.getJSONObject(0)
                val errorCode = first.optJSONObject("extensions")?.optString("errorCode")
                val message = when (errorCode) {
                    "KT-CT-1111", "KT-CT-1139", "KT-CT-1143" -> "API key rejected - check it in the app"
                    else -> first.optString("message", "Octopus API error")
                }
                throw ApiException(message, errorCode)
            }
            if (code !in 200..299) throw ApiException("HTTP $code from Octopus")
            // getJSONObject throws if the reply has no "data" object.
            return json.getJSONObject("data")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Generic GET against an Octopus REST URL, authenticated with the user's
     * API key as the Basic username and an empty password. Throws
     * ApiException for throttling or a non-2xx response.
     */
    internal fun restGet(url: String): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 20_000
            setRequestProperty("User-Agent", "TelvoVio-Android")
            // Basic auth with the API key as the username (an empty password
            // follows the colon).
            prefs.apiKey?.takeIf { it.isNotBlank() }?.let {
                // NO_WRAP keeps a newline out of the header value. The trailing colon stands for
                // an empty password.
                val basic = "$it:".toByteArray().let { b -> Base64.encodeToString(b, Base64.NO_WRAP) }
                setRequestProperty("Authorization", "Basic $basic")
            }
        }
        try {
            val code = conn.responseCode
            if (code == 429) throw ApiException("Rate limited by Octopus", "RATE")
            if (code !in 200..299) throw ApiException("HTTP $code from Octopus")
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    /** Strip quotes, backslashes and whitespace so a value can't break out of a GraphQL string. */
    internal fun clean(s: String) = s.replace(Regex("[\"\\\\\\s]"), "")

    /**
     * Half-hourly consumption deltas between [from] and [to], as
     * (epoch ms, delta) pairs sorted by time.
     */
    internal fun halfHourly(token: String, deviceId: String, from: ZonedDateTime, to: ZonedDateTime): List<Pair<Long, Double>> {
        val iso = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val data = graphql("""query { s: smartMeterTelemetry(deviceId: "${clean(deviceId)}", grouping: HALF_HOURLY,
                 start: "${from.withNano(0).format(iso)}", end: "${to.withNano(0).format(iso)}") { readAt consumptionDelta } }""", token)
        return data.optJSONArray("s").objects()
            .mapNotNull {
                // A JSON null delta and a non-numeric one are both dropped.
                val v = if (it.isNull("consumptionDelta")) null
                        else it.optDouble("consumptionDelta", Double.NaN)
                val ms = epoch(it.optString("readAt", null))
                if (v == null || v.isNaN() || ms == null) null else ms to v
            }
            .sortedBy { it.first }
    }

    companion object {
        /** Octopus's address. The JVM property "telvovio.octopus" points the app at another, such as a local stand-in. */
        val BASE: String get() = System.getProperty("telvovio.octopus") ?: "https://api.octopus.energy"
        val ENDPOINT: String get() = "$BASE/v1/graphql/"
        const val GAS_ON_WH = 100.0     // half-hour slots at or above this = on-run
        const val RELAY_SAID = "RELAY"  // marker: relay returned a real message
        // Sentinel for "we checked and this account has no gas meter", so we
        // don't re-query it every time (null means "not looked up yet").
        const val NO_GAS = "none"
        // Whole-day re-syncs happen at most this often; in between we bridge
        // with the meter's cumulative reading.
        const val SYNC_EVERY_MS = 30 * 60 * 1000L
        // The day's gas history is re-read at most this often.
        const val GAS_EVERY_MS = 30 * 60 * 1000L

        /**
         * A null array gives an empty list, and entries that aren't objects are skipped.
         */
        internal fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

        @JvmName("objectsOf") internal fun objects(array: JSONArray?): List<JSONObject> = array.objects()

        /** The relay's ISO timestamps -> epoch ms (null if absent/unparseable). */
        fun epoch(s: String?): Long? = s?.takeIf { it.isNotBlank() && it != "null" }
            ?.let { try { java.time.OffsetDateTime.parse(it).toInstant().toEpochMilli() }
                    catch (_: Exception) { null } }

        private fun hhmm(zone: ZoneId, s: String?): String? =
            s?.takeIf { it.isNotBlank() && it != "null" }
                ?.let { try { OffsetDateTime.parse(it).atZoneSameInstant(zone)
                             .format(DateTimeFormatter.ofPattern("HH:mm")) }
                        catch (_: Exception) { null } }
    }
}
