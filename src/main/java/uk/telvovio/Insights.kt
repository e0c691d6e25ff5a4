package uk.telvovio

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * Builds the Insights view: today's half-hourly usage and cost, the current
 * and upcoming rates, standing charges and past days. Data from Octopus or
 * the relay is cached locally per account.
 */
class Insights(context: Context) {
    private val prefs = Prefs(context)
    private val api = OctopusApi(context)

    // Storage keys, namespaced to the active account.
    private fun str(k: String) = prefs.str(Accounts.storageKey(prefs, k))
    private fun setStr(k: String, v: String?) = prefs.setStr(Accounts.storageKey(prefs, k), v)
    private fun getLong(k: String) = prefs.long(Accounts.storageKey(prefs, k))
    private fun setLong(k: String, v: Long) = prefs.setLong(Accounts.storageKey(prefs, k), v)

    fun load(): InsightsData? = InsightsData.fromJson(str(K_DATA))

    fun save(d: InsightsData) = setStr(K_DATA, d.toJson())

    /** Forget what was stored for every account, so the next refresh fetches it all; the relay's recheck time stays. */
    fun clear() = prefs.removeAll { it.startsWith("ins_") && it != K_RELAY_NONE_AT }

    /** Let the next refresh run at once and pull from the relay again. */
    fun forceNext() {
        setLong(K_LAST_RUN, 0)
        // K_RELAY_AT and K_RELAY_NONE_AT go through prefs directly, not the account namespace, so
        // every account shares them.
        prefs.setLong(K_RELAY_AT, 0)
    }

    /**
     * Refreshes from the relay when one is set, otherwise from the Octopus API
     * with the user's key. When the relay has no data it is only tried again
     * after [RELAY_RECHECK_MS].
     */
    fun refresh(): InsightsData? {
        val now = System.currentTimeMillis()
        val relay = prefs.relayUrl?.trim().orEmpty()
        val tryRelay = relay.isNotEmpty() && now - prefs.long(K_RELAY_NONE_AT) >= RELAY_RECHECK_MS
        if (!tryRelay && prefs.apiKey.isNullOrBlank()) return load()

        // At most one refresh a minute, however often this is called.
        if (now - getLong(K_LAST_RUN) < MIN_GAP_MS) return load()
        // The run time is saved before any network work, so a refresh that fails still holds off
        // the next attempt for MIN_GAP_MS.
        setLong(K_LAST_RUN, now)

        var status: String? = null

        // 1) Relay - reuse a recent pull, otherwise pull again.
        if (tryRelay) {
            try {
                if (prefs.relayHistory && now - prefs.long(K_RELAY_AT) < RELAY_EVERY_MS) {
                    return store(compute(null))
                }
                if (pullFromRelay(relay)) return store(compute(null))
                // The relay has no data - fall back to the API and retry the relay later.
                prefs.relayHistory = false
                prefs.setLong(K_RELAY_NONE_AT, now)
            } catch (e: Exception) {
                // Relay unreachable: show its last data if there is any,
                // otherwise fall through to the API.
                if (prefs.relayHistory) {
                    val at = prefs.long(K_RELAY_AT)
                    return store(compute("Couldn't reach your relay" +
                        if (at > 0) " - figures from ${formatTime(at)}" else ""))
                }
            }
            // The relay gave nothing usable and there is no API key, so the last saved data is
            // returned as it is.
            if (prefs.apiKey.isNullOrBlank()) return load()
        }

        // 2) Octopus API, one section at a time.
        try {
            val token = api.token()
            api.deviceId(token)
            ensureTariffs(token)
            refreshRates()
            refreshToday(token)
            backfillOneDay(token)
        } catch (e: ApiException) {
            // On error codes starting "KT-CT-11" the stored token is cleared, so the next refresh
            // doesn't reuse it.
            if (e.code?.startsWith("KT-CT-11") == true) prefs.token = null
            status = e.message
        } catch (e: Exception) {
            status = e.message ?: e.javaClass.simpleName
        }
        return store(compute(status))
    }

    private fun store(d: InsightsData): InsightsData {
        setStr(K_DATA, d.toJson()); return d
    }

    /** Pull the relay's ready-made insights. True on success. */
    private fun pullFromRelay(base: String): Boolean {
        val url = api.relayAddress(base, "/api/insights") ?: return false
        val obj = api.relayJson(url) ?: return false
        // A relay answering with ok=false throws here, so refresh handles it like an unreachable
        // relay (the catch branch), not like a relay without data, and K_RELAY_NONE_AT is not set.
        if (!obj.optBoolean("ok", false))
            throw ApiException(obj.optString("status", "Relay not ready"))
        fun f(k: String) = if (obj.isNull(k)) null else obj.optString(k).ifBlank { null }
        fun arr(k: String) = (obj.optJSONArray(k) ?: JSONArray()).toString()
        setStr(K_ELEC_PRODUCT, f("product"))
        setStr(K_ELEC_TARIFF, f("tariff"))
        setStr(K_GAS_PRODUCT, f("gasProduct"))
        setStr(K_GAS_TARIFF, f("gasTariff"))
        // "-" records that the account has no such meter point. ensureTariffs then sees a non-null
        // value and doesn't treat it as missing, and compute turns "-" back into null.
        setStr(K_MPAN, f("mpan") ?: "-")
        setStr(K_MPRN, f("mprn") ?: "-")
        setStr(K_ELEC_RATES, arr("elecRates"))
        setStr(K_ELEC_STANDING, arr("elecStanding"))
        setStr(K_GAS_RATES, arr("gasRates"))
        setStr(K_GAS_STANDING, arr("gasStanding"))
        setStr(K_TODAY_DAY, f("today"))
        setStr(K_TODAY_ELEC, arr("todayElec"))
        setStr(K_TODAY_GAS, arr("todayGas"))
        setLong(K_TODAY_AT, System.currentTimeMillis())
        setStr(K_HISTORY, arr("history"))
        // Stamping the current version stops backfillOneDay from wiping the relay's history as an
        // old format.
        setStr(K_HISTORY_VER, HISTORY_VER)
        prefs.setLong(K_RELAY_AT, System.currentTimeMillis())
        prefs.relayHistory = true
        return true
    }

    /** Tariffs + mpan change rarely, so find them once every few hours. */
    private fun ensureTariffs(token: String) {
        val stale = str(K_ELEC_TARIFF) == null ||
            str(K_MPAN) == null ||
            System.currentTimeMillis() - getLong(K_TARIFF_AT) >= TARIFF_EVERY_MS
        if (!stale) return
        val account = prefs.accountNumber?.takeIf { it.isNotBlank() } ?: prefs.foundAccount ?: return
        // The account number passes through api.clean before it goes into the query text.
        val q = "query { account(accountNumber: \"${api.clean(account)}\") {\n" +
            "              electricityAgreements(active: true) { meterPoint { mpan direction agreements(includeInactive: true) { validFrom validTo tariff { ... on TariffType { productCode tariffCode } } } } }\n" +
            "              gasAgreements(active: true) { meterPoint { mprn agreements(includeInactive: true) { validFrom validTo tariff { tariffCode productCode } } } } } }"
        val a = api.graphql(q, token).getJSONObject("account")
        val elecMeterPoints = OctopusApi.objects(a.optJSONArray("electricityAgreements"))
            .mapNotNull { it.optJSONObject("meterPoint") }
            .filter { it.optString("direction") != "EXPORT" }
        val gasMeterPoints = OctopusApi.objects(a.optJSONArray("gasAgreements"))
            .mapNotNull { it.optJSONObject("meterPoint") }
        setStr(K_MPAN, elecMeterPoints.map { it.optString("mpan") }.firstOrNull { it.isNotBlank() } ?: "-")
        setStr(K_MPRN, gasMeterPoints.map { it.optString("mprn") }.firstOrNull { it.isNotBlank() } ?: "-")

        // This returns the tariff of the agreement in force now. A missing validFrom means no
        // start, and a null or unparsable validTo means no end. When agreements overlap, the one
        // with the latest start wins.
        fun active(agreements: List<JSONObject>): JSONObject? {
            val now = System.currentTimeMillis()
            return agreements
                .filter { agr ->
                    val from = parseAgreementDate(agr.optString("validFrom")) ?: Long.MIN_VALUE
                    val to = if (agr.isNull("validTo")) Long.MAX_VALUE
                        else parseAgreementDate(agr.optString("validTo")) ?: Long.MAX_VALUE
                    from <= now && now < to
                }
                .maxByOrNull { parseAgreementDate(it.optString("validFrom")) ?: 0L }
                ?.optJSONObject("tariff")
        }

        val elec = active(elecMeterPoints.flatMap { OctopusApi.objects(it.optJSONArray("agreements")) })
        val gas = active(gasMeterPoints.flatMap { OctopusApi.objects(it.optJSONArray("agreements")) })
        setStr(K_ELEC_PRODUCT, elec?.optString("productCode")?.ifBlank { null })
        setStr(K_ELEC_TARIFF, elec?.optString("tariffCode")?.ifBlank { null })
        setStr(K_GAS_PRODUCT, gas?.optString("productCode")?.ifBlank { null })
        setStr(K_GAS_TARIFF, gas?.optString("tariffCode")?.ifBlank { null })
        setLong(K_TARIFF_AT, System.currentTimeMillis())
        // The tariff may have changed, so the rate cache is marked stale and refreshRates
        // refetches.
        setLong(K_RATES_AT, 0L)   // force a rate refresh
    }

    private fun parseAgreementDate(value: String?): Long? {
        // On Android, optString returns the text "null" for a JSON null, so that text counts as no
        // date.
        if (value == null || value.isBlank() || value == "null") return null
        OctopusApi.epoch(value)?.let { return it }
        // Fall back to a bare date at local midnight.
        return try {
            // take(10) keeps the yyyy-MM-dd part of a timestamp that OctopusApi.epoch couldn't
            // parse.
            LocalDate.parse(value.take(10)).atStartOfDay(zone()).toInstant().toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }

    /** Period rate lists, with standing charges run over the same span. */
    private fun refreshRates() {
        val elecTariff = str(K_ELEC_TARIFF) ?: return
        val elecProduct = str(K_ELEC_PRODUCT) ?: return
        val today = LocalDate.now(zone())
        // Fetch again once after 16:15, when tomorrow's rates are expected.
        // publishedAfterFetch is true from 16:15 until the first fetch after 16:15, which forces
        // one extra fetch each afternoon.
        val publishTime = today.atTime(16, 15).atZone(zone()).toInstant().toEpochMilli()
        val publishedAfterFetch = System.currentTimeMillis() >= publishTime &&
            getLong(K_RATES_AT) < publishTime
        // Comparing the stored span with RATES_DAYS forces a full fetch whenever RATES_DAYS
        // changes.
        val fresh = str(K_RATES_DAY) == today.toString() &&
            getLong(K_RATES_SPAN) == RATES_DAYS.toLong() &&
            System.currentTimeMillis() - getLong(K_RATES_AT) < RATES_EVERY_MS &&
            !publishedAfterFetch
        if (fresh) return
        // With RATES_DAYS = 32 the window covers 34 days: 32 past days, today and tomorrow, up to
        // the midnight after tomorrow.
        val periodFrom = today.minusDays(RATES_DAYS.toLong()).atStartOfDay(zone())
        val periodTo = today.plusDays(2).atStartOfDay(zone())
        val elecBase = "${OctopusApi.BASE}/v1/products/${enc(elecProduct)}/electricity-tariffs/${enc(elecTariff)}"
        setStr(K_ELEC_RATES, ratesToJson(fetchRates("$elecBase/standard-unit-rates/", periodFrom, periodTo)))
        setStr(K_ELEC_STANDING, ratesToJson(fetchRates("$elecBase/standing-charges/", periodFrom, periodTo)))
        // Gas rates are only replaced when both codes are known, so earlier gas lists stay as they
        // were otherwise.
        val gasTariff = str(K_GAS_TARIFF)
        val gasProduct = str(K_GAS_PRODUCT)
        if (gasTariff != null && gasProduct != null) {
            val gasBase = "${OctopusApi.BASE}/v1/products/${enc(gasProduct)}/gas-tariffs/${enc(gasTariff)}"
            setStr(K_GAS_RATES, ratesToJson(fetchRates("$gasBase/standard-unit-rates/", periodFrom, periodTo)))
            setStr(K_GAS_STANDING, ratesToJson(fetchRates("$gasBase/standing-charges/", periodFrom, periodTo)))
        }
        setStr(K_RATES_DAY, today.toString())
        setLong(K_RATES_SPAN, RATES_DAYS.toLong())
        setLong(K_RATES_AT, System.currentTimeMillis())
    }

    /** One day laid out as fixed half-hour slots aligned to midnight (kWh/slot). */
    private fun daySlots(
        slots: List<Pair<Long, Double>>,
        dayStart: ZonedDateTime,
        dayEnd: ZonedDateTime
    ): List<Double> {
        val start = dayStart.toInstant().toEpochMilli()
        // This is normally 48, but 46 or 50 on a day when the clocks change, because the span is
        // measured in real milliseconds between local midnights.
        val n = ((dayEnd.toInstant().toEpochMilli() - start) / 1_800_000L).toInt()
        val out = DoubleArray(n)
        for ((t, wh) in slots) {
            // Readings outside the day's slot range are dropped. A slot with no reading stays 0.0.
            val i = ((t - start) / 1_800_000L).toInt()
            if (i in 0 until n) out[i] = wh / 1000.0
        }
        return out.toList()
    }

    /** Base URL of a stored tariff, or null when its product or tariff is unknown. */
    private fun tariffUrl(productKey: String, tariffKey: String, fuel: String): String? {
        val p = str(productKey) ?: return null
        val t = str(tariffKey) ?: return null
        return "${OctopusApi.BASE}/v1/products/${enc(p)}/$fuel-tariffs/${enc(t)}/"
    }

    /** All rates valid within [from, to), sorted by start. */
    private fun fetchRates(url: String, from: ZonedDateTime, to: ZonedDateTime): List<Rate> {
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
        val q = "period_from=${from.withZoneSameInstant(ZoneOffset.UTC).format(fmt)}" +
            "&period_to=${to.withZoneSameInstant(ZoneOffset.UTC).format(fmt)}&page_size=1500"
        val results = mutableListOf<JSONObject>()
        var next: String? = "$url?$q"
        var pages = 0
        while (next != null && pages < 5) {
            val page = api.restGet(next)
            results.addAll(OctopusApi.objects(page.optJSONArray("results")))
            val np = page.optString("next")
            // A next link that is null or not an http URL ends paging. At most 5 pages of 1500 are
            // read.
            next = if (page.isNull("next") || !np.startsWith("http")) null else np
            pages++
        }
        // Results can come once per payment method. Keep the Direct Debit
        // entries (and those without a payment method) when there are any,
        // otherwise keep everything.
        val dd = results.filter {
            // The payment method is compared without regard to case.
            it.isNull("payment_method") || it.optString("payment_method").equals("DIRECT_DEBIT", true)
        }
        return (if (dd.isNotEmpty()) dd else results).mapNotNull { obj ->
            val value = obj.optDouble("value_inc_vat", Double.NaN)
            val validFrom = OctopusApi.epoch(obj.optString("valid_from", null)) ?: Long.MIN_VALUE
            val validTo = if (obj.isNull("valid_to")) Long.MAX_VALUE
                else OctopusApi.epoch(obj.optString("valid_to", null)) ?: Long.MAX_VALUE
            // Entries without a numeric value_inc_vat are dropped. A missing valid_from or
            // valid_to is treated as an open end.
            if (value.isNaN()) null else Rate(validFrom, validTo, value)
        }.sortedBy { it.from }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Today's half-hourly consumption. */
    private fun refreshToday(token: String) {
        val todayKey = LocalDate.now(zone()).toString()
        val fresh = str(K_TODAY_DAY) == todayKey &&
            System.currentTimeMillis() - getLong(K_TODAY_AT) < TODAY_EVERY_MS
        if (fresh) return
        val deviceId = prefs.deviceId ?: return
        val dayStart = LocalDate.now(zone()).atStartOfDay(zone())
        val now = ZonedDateTime.now(zone())
        setStr(K_TODAY_ELEC, slotsToJson(api.halfHourly(token, deviceId, dayStart, now)))
        val gasDeviceId = prefs.gasDeviceId
        // NO_GAS marks an account known to have no gas meter.
        if (gasDeviceId != null && gasDeviceId != OctopusApi.NO_GAS) {
            setStr(K_TODAY_GAS, slotsToJson(api.halfHourly(token, gasDeviceId, dayStart, now)))
        }
        setStr(K_TODAY_DAY, todayKey)
        setLong(K_TODAY_AT, System.currentTimeMillis())
    }

    /**
     * Fetch at most ONE missing or outdated past day per call. A day's
     * figures count as final three hours after the day ends.
     */
    private fun backfillOneDay(token: String) {
        val deviceId = prefs.deviceId ?: return
        if (System.currentTimeMillis() - getLong(K_BACKFILL_AT) < BACKFILL_EVERY_MS) return

        // Drop history stored in an older format.
        if (str(K_HISTORY_VER) != HISTORY_VER) {
            setStr(K_HISTORY, null)
            setStr(K_HISTORY_VER, HISTORY_VER)
        }

        val today = LocalDate.now(zone())
        val history = LinkedHashMap<String, DayStats>()
        loadHistory().forEach { history[it.date] = it }

        // A day is fetched when it is missing, when it has consumption but no
        // cost although rates now cover it, when it lies inside the slot
        // window but has no slots, or when it was stored before its figures
        // were final.
        val elecRates = rates(K_ELEC_RATES)
        // The scan runs from yesterday backwards, so the newest day that needs work is fetched
        // first, and only that one.
        val repairDay = (1..HISTORY_DAYS).map { today.minusDays(it.toLong()) }.firstOrNull { day ->
            val stats = history[day.toString()] ?: return@firstOrNull true
            val priced = day.atTime(12, 0).atZone(zone()).toInstant().toEpochMilli()
                .let { rateAt(elecRates, it) } != null
            if (stats.elecKwh > 0.0 && stats.elecCost == null && priced) return@firstOrNull true
            // Only days recent enough to keep slots are refetched for missing slots. Older days
            // keep their totals without slots.
            if (stats.elecKwh > 0.0 && stats.elecSlots.isEmpty() && !day.isBefore(today.minusDays(SLOT_DAYS.toLong()))) return@firstOrNull true
            // For example, a day is final at 03:00 local time on the following day. A copy fetched
            // before then is fetched once more after that time.
            val readyAt = day.plusDays(1).atStartOfDay(zone()).plusHours(3).toInstant().toEpochMilli()
            if (stats.fetchedAt < readyAt && System.currentTimeMillis() >= readyAt) return@firstOrNull true
            false
        } ?: return

        // The attempt time is saved before fetching, so a failing day is retried only after
        // BACKFILL_EVERY_MS and not on every refresh.
        setLong(K_BACKFILL_AT, System.currentTimeMillis())

        val dayStart = repairDay.atStartOfDay(zone())
        val dayEnd = repairDay.plusDays(1).atStartOfDay(zone())
        val elecSlots = api.halfHourly(token, deviceId, dayStart, dayEnd)
            .filter { it.first < dayEnd.toInstant().toEpochMilli() }
        val gasDeviceId = prefs.gasDeviceId.takeIf { it != OctopusApi.NO_GAS }
        val gasSlots = gasDeviceId?.let {
            api.halfHourly(token, it, dayStart, dayEnd)
                .filter { slot -> slot.first < dayEnd.toInstant().toEpochMilli() }
        }

        // Price the day with the rates that applied to it.
        val dayStartMs = dayStart.toInstant().toEpochMilli()
        val noon = dayStartMs + 12L * 3_600_000

        // When the cached rates don't cover the day, fetch them for that day.
        var dayElecRates = elecRates
        var dayElecStanding = rates(K_ELEC_STANDING)
        var dayGasRates = rates(K_GAS_RATES)
        var dayGasStanding = rates(K_GAS_STANDING)
        // A fetch failure is ignored. The cached lists then stay in use, and any unpriced slot
        // makes the cost null.
        if (rateAt(dayElecRates, noon) == null) {
            tariffUrl(K_ELEC_PRODUCT, K_ELEC_TARIFF, "electricity")?.let { base ->
                try {
                    dayElecRates = fetchRates("${base}standard-unit-rates/", dayStart, dayEnd)
                    dayElecStanding = fetchRates("${base}standing-charges/", dayStart, dayEnd)
                } catch (_: Exception) { }
            }
        }
        if (gasSlots != null && rateAt(dayGasRates, noon) == null) {
            tariffUrl(K_GAS_PRODUCT, K_GAS_TARIFF, "gas")?.let { base ->
                try {
                    dayGasRates = fetchRates("${base}standard-unit-rates/", dayStart, dayEnd)
                    dayGasStanding = fetchRates("${base}standing-charges/", dayStart, dayEnd)
                } catch (_: Exception) { }
            }
        }

        val keepSlots = !repairDay.isBefore(today.minusDays(SLOT_DAYS.toLong()))
        val stats = DayStats(
            date = repairDay.toString(),
            elecKwh = elecSlots.sumOf { it.second } / 1000.0,
            gasKwh = gasSlots?.takeIf { it.isNotEmpty() }?.sumOf { it.second }?.div(1000.0),
            // No slots means an unknown cost rather than zero.
            elecCost = if (elecSlots.isEmpty()) null
                else cost(elecSlots, dayElecRates, dayElecStanding, dayStartMs),
            gasCost = gasSlots?.takeIf { it.isNotEmpty() }
                ?.let { cost(it, dayGasRates, dayGasStanding, dayStartMs) },
            baseW = if (elecSlots.size >= FULL_DAY_SLOTS) baseload(elecSlots) else null,
            fetchedAt = System.currentTimeMillis(),
            elecSlots = if (keepSlots) daySlots(elecSlots, dayStart, dayEnd) else emptyList(),
            gasSlots = if (keepSlots) gasSlots?.let { daySlots(it, dayStart, dayEnd) }
                ?: emptyList() else emptyList()
        )
        history[repairDay.toString()] = stats

        // Drop slot lists older than SLOT_DAYS and days outside the history
        // window, then write the whole store back.
        val oldest = today.minusDays(HISTORY_DAYS.toLong()).toString()
        val slotCutoff = today.minusDays(SLOT_DAYS.toLong()).toString()
        // ISO dates (yyyy-MM-dd) sort the same as text and as dates, so plain string comparison
        // works here and in the filter below.
        history.replaceAll { _, d ->
            if (d.date < slotCutoff && d.elecSlots.isNotEmpty()) d.copy(elecSlots = emptyList(), gasSlots = emptyList())
            else d
        }
        // Today is never stored, and neither is any day more than HISTORY_DAYS back, so the store
        // holds past days only, oldest first.
        val toStore = history.values.filter { it.date >= oldest && it.date < today.toString() }.sortedBy { it.date }
        setStr(K_HISTORY, JSONArray().apply { toStore.forEach { put(InsightsData.dayToJson(it)) } }.toString())
    }

    private fun loadHistory(): List<DayStats> {
        return try {
            val arr = JSONArray(str(K_HISTORY) ?: "[]")
            (0 until arr.length()).map { InsightsData.dayFromJson(arr.getJSONObject(it)) }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * The result is in pounds. For example, 2000 Wh at 25p/kWh is 50p, plus a 60p standing charge
     * gives 1.10.
     */
    private fun cost(slots: List<Pair<Long, Double>>, unitRates: List<Rate>, standing: List<Rate>, dayStart: Long): Double? {
        // Without unit rates there is no cost rather than zero, and a slot
        // without a rate voids the whole figure.
        if (unitRates.isEmpty()) return null
        var pence = 0.0
        for ((t, wh) in slots) {
            // Slots with zero or negative usage are skipped, so they need no rate and can't void
            // the day.
            if (wh <= 0) continue
            pence += wh / 1000.0 * (rateAt(unitRates, t) ?: return null)
        }
        // The day's standing charge, looked up at midday.
        val daily = rateAt(standing, dayStart + 12L * 3_600_000) ?: 0.0
        return (pence + daily) / 100.0
    }

    /** Lowest non-zero half-hour reading, doubled and rounded. */
    private fun baseload(slots: List<Pair<Long, Double>>): Int? =
        slots.map { it.second }.filter { it > 0 }.minOrNull()?.let { Math.round(it * 2).toInt() }

    private fun compute(error: String?): InsightsData {
        val now = System.currentTimeMillis()
        val time = ZonedDateTime.now(zone())
        val dayStart = time.toLocalDate()
            .atStartOfDay(zone()).toInstant().toEpochMilli()
        val elecRates = rates(K_ELEC_RATES)

        val today = time.toLocalDate().toString()
        val todayElec = if (str(K_TODAY_DAY) == today) slotsFromJson(str(K_TODAY_ELEC)) else emptyList()
        val todayGas = if (str(K_TODAY_DAY) == today) slotsFromJson(str(K_TODAY_GAS)) else emptyList()

        // Usage in the saved reading beyond the published slots is priced at
        // the current unit rate.
        val reading = prefs.loadReading()
        val todayKwh = reading?.todayKwh ?: 0.0
        val elecTodaySoFar = todayElec.sumOf { it.second } / 1000.0
        val elecCurrentlyRate = rateAt(elecRates, now)
        val costSoFar = cost(todayElec, elecRates, rates(K_ELEC_STANDING), dayStart)
        // For example, with a reading of 8 kWh, slots totalling 6.5 kWh and a current rate of 24p,
        // this adds 1.5 × 24 = 36p, or 0.36. When the slots are ahead of the reading, nothing is
        // added.
        val projectedCost = costSoFar
            ?.let { it + (todayKwh - elecTodaySoFar).coerceAtLeast(0.0) *
                (elecCurrentlyRate ?: 0.0) / 100.0 }

        val hasGas = str(K_GAS_TARIFF) != null && prefs.gasDeviceId != OctopusApi.NO_GAS
        val gasRates = rates(K_GAS_RATES)
        val gasTodaySoFar = todayGas.sumOf { it.second } / 1000.0
        val gasCostSoFar = if (hasGas) cost(todayGas, gasRates, rates(K_GAS_STANDING), dayStart) else null
        val projectedGasCost = gasCostSoFar?.let {
            // Same for gas, using the slot total when the reading has no gas figure.
            val gasKwh = reading?.gasTodayKwh ?: gasTodaySoFar
            it + (gasKwh - gasTodaySoFar).coerceAtLeast(0.0) *
                (rateAt(gasRates, now) ?: 0.0) / 100.0
        }

        // First upcoming rate that differs from the current one.
        val nextChange = elecRates
            .firstOrNull { it.from > now && elecCurrentlyRate != null && abs(it.p - elecCurrentlyRate) > 0.005 }

        // Bars on a fixed half-hour grid from midnight through the current
        // slot, so slots without data show as zero. Each slot also carries
        // its electricity cost.
        val maxSlot = (((now - dayStart) / 1_800_000L).toInt()).coerceIn(0, 49)
        val elecKwh = DoubleArray(maxSlot + 1)
        // Slot cost in pence; null where no rate covers the slot.
        val elecSlotPence = arrayOfNulls<Double>(maxSlot + 1)
        for ((t, wh) in todayElec) {
            val i = ((t - dayStart) / 1_800_000L).toInt()
            if (i in 0..maxSlot) {
                val kwh = wh / 1000.0
                elecKwh[i] = kwh
                val rate = rateAt(elecRates, t)
                elecSlotPence[i] = if (rate != null) kwh * rate else null
            }
        }
        // Gas bars run from midnight to the latest slot with data.
        val lastGasSlot = todayGas.maxOfOrNull { ((it.first - dayStart) / 1_800_000L).toInt() }
            ?.coerceIn(0, 49)
        val gasSlots = if (hasGas && lastGasSlot != null) {
            val arr = DoubleArray(lastGasSlot + 1)
            for ((t, wh) in todayGas) {
                val i = ((t - dayStart) / 1_800_000L).toInt()
                if (i in 0..lastGasSlot) arr[i] = wh / 1000.0
            }
            arr
        } else {
            DoubleArray(0)
        }

        // Standing charges are looked up at midday today.
        val noonToday = dayStart + 12L * 3_600_000
        return InsightsData(
            updated = now,
            tariff = str(K_ELEC_TARIFF),
            priceNow = elecCurrentlyRate,
            priceNext = nextChange?.p,
            priceNextAt = nextChange?.from,
            elecCostToday = projectedCost,
            gasCostToday = projectedGasCost,
            todaySlots = elecKwh.toList(),
            todayGasSlots = gasSlots.toList(),
            todaySlotPence = elecSlotPence.toList(),
            elecStanding = rateAt(rates(K_ELEC_STANDING), noonToday),
            gasStanding = if (hasGas) rateAt(rates(K_GAS_STANDING), noonToday) else null,
            mpan = str(K_MPAN)?.takeIf { it != "-" },
            mprn = str(K_MPRN)?.takeIf { it != "-" },
            // Baseload from completed slots only.
            baseW = baseload(todayElec.filter { it.first + 1_800_000L <= now }),
            history = loadHistory(),
            error = error
        )
    }

    /**
     * Upcoming slots at or below [pence] within [horizonMs], merged into
     * contiguous blocks. Reads only the cached rates.
     */
    fun cheapBlocks(pence: Double, horizonMs: Long): List<Rate> {
        val now = System.currentTimeMillis()
        val slots = rates(K_ELEC_RATES)
            .filter { it.to > now && it.from < now + horizonMs && it.p <= pence && it.to != Long.MAX_VALUE }
        val merged = mutableListOf<Rate>()
        for (slot in slots) {
            val last = merged.lastOrNull()
            // Merging relies on the list being in start order, as fetchRates stores it. A merged
            // block shows the lowest price among its slots.
            if (last != null && last.to == slot.from) {
                merged[merged.lastIndex] = Rate(last.from, slot.to, minOf(last.p, slot.p))
            } else {
                merged.add(slot)
            }
        }
        return merged
    }

    /** Cached electricity rates from now through [horizonMs], soonest first. */
    fun upcomingRates(horizonMs: Long): List<Rate> {
        val now = System.currentTimeMillis()
        return rates(K_ELEC_RATES)
            .filter { it.to > now && it.from < now + horizonMs }
            .sortedBy { it.from }
    }

    // --- rate-list <-> JSON ---

    private fun rates(key: String): List<Rate> {
        return try {
            val arr = JSONArray(str(key) ?: "[]")
            (0 until arr.length()).map {
                val r = arr.getJSONArray(it)
                // Each stored rate is [from ms, to ms, pence], as written by ratesToJson. Any
                // malformed entry empties the whole list.
                Rate(r.getLong(0), r.getLong(1), r.getDouble(2))
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun ratesToJson(list: List<Rate>): String =
        JSONArray().apply { list.forEach { put(JSONArray().put(it.from).put(it.to).put(it.p)) } }.toString()

    private fun slotsToJson(list: List<Pair<Long, Double>>): String =
        JSONArray().apply { list.forEach { put(JSONArray().put(it.first).put(it.second)) } }.toString()

    private fun slotsFromJson(s: String?): List<Pair<Long, Double>> {
        return try {
            val arr = JSONArray(s ?: "[]")
            (0 until arr.length()).map {
                arr.getJSONArray(it).let { p -> p.getLong(0) to p.getDouble(1) }
            }
        } catch (_: Exception) { emptyList() }
    }

    companion object {
        private const val K_ELEC_PRODUCT = "ins_elecProduct"
        private const val K_ELEC_TARIFF = "ins_elecTariff"
        private const val K_GAS_PRODUCT = "ins_gasProduct"
        private const val K_GAS_TARIFF = "ins_gasTariff"
        private const val K_MPAN = "ins_mpan"
        private const val K_ELEC_RATES = "ins_elecRates"
        private const val K_ELEC_STANDING = "ins_elecStanding"
        private const val K_GAS_RATES = "ins_gasRates"
        private const val K_GAS_STANDING = "ins_gasStanding"
        private const val K_TODAY_DAY = "ins_todayDay"
        private const val K_TODAY_ELEC = "ins_todayElec"
        private const val K_TODAY_GAS = "ins_todayGas"
        private const val K_TODAY_AT = "ins_todayAt"
        private const val K_HISTORY = "ins_history"
        private const val K_HISTORY_VER = "ins_historyVer"
        private const val K_DATA = "ins_data"
        private const val K_TARIFF_AT = "ins_tariffAt"
        private const val K_MPRN = "ins_mprn"
        private const val K_RATES_AT = "ins_ratesAt"
        private const val K_RATES_DAY = "ins_ratesDay"
        private const val K_RATES_SPAN = "ins_ratesSpan"
        private const val K_LAST_RUN = "ins_lastRun"
        private const val K_BACKFILL_AT = "ins_backfillAt"
        private const val K_RELAY_AT = "ins_relayAt"
        private const val K_RELAY_NONE_AT = "ins_relayNoneAt"
        private const val RELAY_RECHECK_MS = 6L * 60 * 60_000 // retry a relay without data after 6 h
        private const val RELAY_EVERY_MS = 5L * 60 * 1000     // reuse a relay pull for 5 min
        // Minimum gap between refreshes.
        private const val MIN_GAP_MS = 60_000L
        private const val TODAY_EVERY_MS = 30L * 60_000
        // Tariff agreements change rarely, so check every few hours.
        private const val TARIFF_EVERY_MS = 6L * 60 * 60_000
        // At most one past day is fetched per 5 minutes.
        private const val BACKFILL_EVERY_MS = 5L * 60 * 1000
        // Days of daily totals kept in the history store.
        const val HISTORY_DAYS = 92
        // Days that also keep their half-hourly slots.
        const val SLOT_DAYS = 31
        private const val HISTORY_VER = "2"
        // Days of rates fetched back from today.
        private const val RATES_DAYS = 32
        private const val RATES_EVERY_MS = 3L * 60 * 60_000 // top-up rates every 3 h
        private const val FULL_DAY_SLOTS = 44               // slots needed to count a day for baseload

        /** The rate in force at time [t], or null if none of the list covers it. */
        fun rateAt(list: List<Rate>, t: Long): Double? =
            list.filter { t in it.from until it.to }.maxByOrNull { it.from }?.p

        /**
         * The time is shown in the device's time zone as hours and minutes.
         */
        fun formatTime(ms: Long): String =
            Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm"))
    }

    private fun zone(): java.time.ZoneId = java.time.ZoneId.systemDefault()
}
