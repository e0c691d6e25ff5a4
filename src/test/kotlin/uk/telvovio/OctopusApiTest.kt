package uk.telvovio

import java.net.ServerSocket
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

internal const val KEY = "sk_test_standin_7f3a9c2e51b84d06"
internal const val RELAY_TOKEN = "relay-tok-5e8d21"
internal const val SLOT = 1_800_000L

/** The shipped home in this JVM's zone, so the stand-in's days and slots are the app's. */
internal fun localHome(): JSONObject = StandIn.home().put("timezone", ZoneId.systemDefault().id)

/** Waits out the last minute before a half-hour boundary (midnight is one), so what a test works
 *  out and what the stand-in answers fall in the same slot and day. Returns the time after. */
internal fun settle(): Long {
    val left = SLOT - System.currentTimeMillis() % SLOT
    if (left < 60_000) Thread.sleep(left + 1_000)
    return System.currentTimeMillis()
}

/** A port nothing listens on. */
private fun deadPort() = ServerSocket(0).use { it.localPort }

/** What the data gives at [now], worked out as the stand-in does (profile slots in the JVM's zone). */
internal class Expect(val home: JSONObject, now: Long) {
    private val zone = ZoneId.systemDefault()
    private fun profile(k: String) = home.getJSONObject("profile").getJSONArray(k)
    val elec = profile("electricity")
    val gas = profile("gas")
    val slot = now - now % SLOT                      // the current slot's start
    val midnight = local(now).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
    val yesterday = local(midnight).minusDays(1).toInstant().toEpochMilli()

    fun local(t: Long) = Instant.ofEpochMilli(t).atZone(zone)
    fun index(t: Long) = local(t).let { it.hour * 2 + it.minute / 30 }
    fun wh(p: JSONArray, t: Long) = p.getDouble(index(t))
    fun sum(p: JSONArray, from: Long, to: Long = slot) = (from until to step SLOT).sumOf { wh(p, it) }
    fun hhmm(t: Long): String = local(t).format(DateTimeFormatter.ofPattern("HH:mm"))

    /** E-2R-VAR-24-04-01-A: night 00:30-07:30. */
    fun rate(t: Long) = if (index(t) in 1 until 15) 12.46 else 28.62

    /** Pounds: each slot at its rate plus the day's standing charge. */
    fun cost(from: Long, to: Long = slot) = ((from until to step SLOT).sumOf { wh(elec, it) / 1000 * rate(it) } + 53.35) / 100
}

/** Gas on in every slot (each its own figure) but off three slots back: a 60-minute run now. */
private fun withGasRun(home: JSONObject, now: Long): JSONObject {
    val off = Expect(home, now).index(now - now % SLOT - 3 * SLOT)
    home.getJSONObject("profile").put("gas", JSONArray((0 until 48).map { if (it == off) 0 else 100 + 10 * it }))
    return home
}

/** Live readings through OctopusApi.fetch(): from the relay, straight from Octopus, and their failures. */
@RunWith(RobolectricTestRunner::class)
class OctopusApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val api = OctopusApi(app)

    private fun failure() = assertThrows(ApiException::class.java) { api.fetch() }.message

    @Test
    fun relayReadingNeedsItsTokenAndBringsTheRelaysFigures() {
        val now = settle()
        val e = Expect(withGasRun(localHome(), now), now)
        StandIn(e.home).use { s ->
            prefs.relayUrl = "127.0.0.1:${s.port}"
            assertEquals("Relay needs ?token=… in its address", failure())

            prefs.relayUrl = "${s.url}/api/live?token=$RELAY_TOKEN"
            val r = api.fetch()
            assertTrue(r.viaServer)
            assertEquals(e.wh(e.elec, now).toInt() * 2, r.demandWatts)
            // The relay counts the current slot so far too.
            val part = e.wh(e.elec, now) * (System.currentTimeMillis() - e.slot) / SLOT
            assertEquals((e.sum(e.elec, e.midnight) + part) / 1000, r.todayKwh, 0.005)
            assertEquals(e.sum(e.gas, e.midnight) / 1000, r.gasTodayKwh!!, 1e-4)
            assertEquals(60, r.gasRunMinutes)
            assertEquals(e.hhmm(e.slot - 2 * SLOT), r.gasRunSince)
        }
    }

    @Test
    fun relayNotReadyOrOfflineSaysSoAndFallsBackToOctopusOnceAMinute() {
        StandIn(localHome().apply { getJSONObject("relay").put("ready", false) }).use { s ->
            prefs.relayUrl = "${s.url}/api/live?token=$RELAY_TOKEN"
            assertEquals("Relay: not ready", failure())

            prefs.relayUrl = "127.0.0.1:${deadPort()}"
            assertEquals("Relay offline", failure())

            prefs.apiKey = KEY
            assertFalse(api.fetch().viaServer)
            assertEquals("Relay offline - using Octopus once a minute", failure())
        }
    }

    @Test
    fun directReadingSkipsTheExportMeterAndBridgesTodayWithTheMeter() {
        val now = settle()
        val e = Expect(withGasRun(localHome(), now), now)
        StandIn(e.home).use {
            prefs.apiKey = KEY
            val r = api.fetch()
            val token = prefs.token!!
            assertTrue(prefs.tokenExpires > now + 45 * 60_000)
            // The EXPORT point is listed first.
            assertEquals("E0-A1-B2-C3-D4-E5-F6-02", prefs.deviceId)
            assertEquals("E0-A1-B2-C3-D4-E5-F6-03", prefs.gasDeviceId)
            assertFalse(r.viaServer)
            assertEquals(e.wh(e.elec, now).toInt() * 2, r.demandWatts)
            // A full sync: today's ended slots.
            assertEquals(e.sum(e.elec, e.midnight) / 1000, r.todayKwh, 1e-9)
            assertEquals(e.sum(e.gas, e.midnight) / 1000, r.gasTodayKwh!!, 1e-9)
            assertEquals(e.wh(e.gas, e.slot - SLOT) / 500, r.gasKw!!, 1e-9)
            assertEquals(60, r.gasRunMinutes)
            assertEquals(e.hhmm(e.slot - 2 * SLOT), r.gasRunSince)

            // Within the half hour the meter's climb since the sync is added on: make it 0.5 kWh.
            prefs.syncMeterWh = prefs.syncMeterWh!! - 500
            val r2 = api.fetch()
            assertEquals(r.todayKwh + 0.5, r2.todayKwh, 0.005)
            assertEquals("the token is reused", token, prefs.token)
        }
    }

    @Test
    fun aRejectedCachedTokenIsReplacedAndTheFetchRetried() {
        StandIn(localHome()).use {
            prefs.apiKey = KEY
            prefs.token = "stale"
            prefs.tokenExpires = System.currentTimeMillis() + 3_600_000
            assertFalse(api.fetch().viaServer)
            assertNotEquals("stale", prefs.token!!)
        }
    }

    @Test
    fun nothingListeningGivesTheOfflineMessage() {
        System.setProperty("telvovio.octopus", "http://127.0.0.1:${deadPort()}")
        prefs.apiKey = KEY
        assertEquals("No internet connection. It will update when you're back online.", failure())
    }
}
