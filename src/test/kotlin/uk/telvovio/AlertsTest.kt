package uk.telvovio

import android.app.Notification
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The five alerts, each from the data a poll brings, once per event, and logged. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest : LiveServiceHarness() {
    private fun logged() = AlertLog.load(app).map { it.title }
    private val jvmZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(jvmZone)

    /** Puts the JVM in a whole-hour zone whose local hour is now [hour]; its id is for the stand-in. */
    private fun zoneAtHour(hour: Int): String {
        val off = (hour - LocalTime.now(ZoneOffset.UTC).hour + 36) % 24 - 12
        return "Etc/GMT${if (off > 0) "-" else "+"}${abs(off)}".also { TimeZone.setDefault(TimeZone.getTimeZone(it)) }
    }

    @Test
    fun gasOnLongEnoughAlertsOnceAndAStickyWarningRepostsQuietlyTillItGoesOff() {
        // Gas in every half-hour: a run as long as the relay looks back, 7 days.
        relay { flat(200, 1000) }
        prefs.gasAlertMinutes = 20_000
        poll(LiveService.ACTION_START)
        assertNull(note(LiveService.GAS_NOTIF_ID))

        prefs.gasAlertMinutes = 90
        poll()
        val first = note(LiveService.GAS_NOTIF_ID)!!
        assertEquals("Gas on for 168 h", title(first))
        assertEquals(LiveService.GAS_CHANNEL_ID, first.channelId)
        poll()
        assertSame(first, note(LiveService.GAS_NOTIF_ID))

        prefs.stickyWarnings = true
        poll()
        val repost = note(LiveService.GAS_NOTIF_ID)!!
        assertEquals(LiveService.WARN_QUIET_CHANNEL_ID, repost.channelId)
        assertTrue(repost.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(listOf("Gas on for 168 h"), logged())

        relay { flat(200, 0) }
        poll()
        assertNull(note(LiveService.GAS_NOTIF_ID))
    }

    @Test
    fun highUsageHeldForItsMinutesAlertsAndMuteSilencesThatRunOnly() {
        relay { flat(2000, 0) }
        prefs.stickyWarnings = true
        prefs.highMinutes = 20
        // Usage went over the limit 15 minutes ago, as an earlier run of the service recorded.
        val since = System.currentTimeMillis() - 15 * 60_000
        prefs.setLong(LiveService.K_HIGH_SINCE, since)
        poll(LiveService.ACTION_START)
        assertNull(note(LiveService.HIGH_NOTIF_ID))

        prefs.highMinutes = 10
        poll()
        val n = note(LiveService.HIGH_NOTIF_ID)
        assertEquals("Electricity above 3 kW for 15 min", title(n))
        assertEquals("Since ${Insights.formatTime(since)} · 4.00 kW now. Is something left on?", text(n))
        tap(n!!, "Mute until it's off")
        assertNull(note(LiveService.HIGH_NOTIF_ID))
        poll()
        assertNull(note(LiveService.HIGH_NOTIF_ID))

        // Usage drops, and the next run over the limit is a new event.
        relay { flat(200, 0) }
        poll()
        assertEquals(0L, prefs.long(LiveService.K_HIGH_SINCE))
        prefs.highMinutes = 0
        relay { flat(2000, 0) }
        poll()
        assertNotNull(note(LiveService.HIGH_NOTIF_ID))
        assertEquals(2, logged().size)
    }

    @Test
    fun pollsFailingForHalfAnHourRaiseTheOfflineAlertOnce() {
        prefs.saveReading(Reading(450, 3.2, "10:00", System.currentTimeMillis() - 40 * 60_000))
        // A relay that has gone: nothing listens on its port any more.
        relay().close()
        poll(LiveService.ACTION_START)
        val n = note(LiveService.OFFLINE_NOTIF_ID)
        assertEquals("No new energy readings", title(n))
        assertEquals("No readings for 40 min: Relay offline", text(n))
        assertEquals("450 W", title(note(LiveService.NOTIF_ID)))
        poll()
        assertSame(n, note(LiveService.OFFLINE_NOTIF_ID))
        assertEquals(1, logged().size)
    }

    @Test
    fun eachCheapBlockInTheNext18HoursAlertsOnce() {
        // The shipped tariff: 12.46p from 00:30 to 07:30, 28.62p the rest of the day.
        relay { flat(200, 0) }
        prefs.cheapAlert = true
        prefs.cheapPence = 12.0
        poll(LiveService.ACTION_START)
        assertNull(note(LiveService.CHEAP_NOTIF_ID))

        prefs.cheapPence = 12.5
        poll()
        poll()
        val now = System.currentTimeMillis()
        val today = LocalDate.now()
        val due = listOf(today, today.plusDays(1)).filter {
            val from = it.atTime(0, 30).toInstant(ZoneOffset.UTC).toEpochMilli()
            from + 7 * 3_600_000 > now && from < now + 18 * 3_600_000
        }.map { "Cheap electricity ${if (it == today) "today" else "tomorrow"} 00:30–07:30" }
        assertEquals(due.reversed(), logged())
        assertTrue(text(note(LiveService.CHEAP_NOTIF_ID)).contains("as low as 12.5p/kWh"))
    }

    @Test
    fun aCheapBlockThatBeganYesterdayAndRunsNowIsToday() {
        // 00:xx, inside 23:00–02:00; tonight's block starts beyond the 18 hours.
        val zone = zoneAtHour(0)
        relay {
            flat(200, 0)
            put("timezone", zone)
            getJSONObject("tariffs").getJSONObject("E-2R-VAR-24-04-01-A")
                .put("unitRates", JSONObject().put("02:00", 28.62).put("23:00", 9.0))
        }
        prefs.cheapAlert = true
        prefs.cheapPence = 10.0
        poll(LiveService.ACTION_START)
        assertEquals(listOf("Cheap electricity today 23:00–02:00"), logged())
    }

    @Test
    fun aStaleMeterReadingFromPollsThatSucceedRaisesTheOfflineAlertOnce() {
        val at = OffsetDateTime.now().minusMinutes(45).withNano(0)
        relay { put("miniReportedAt", at.toString()) }
        poll(LiveService.ACTION_START)
        poll()
        val ms = at.toInstant().toEpochMilli()
        assertTrue(text(note(LiveService.OFFLINE_NOTIF_ID)).startsWith("The latest meter reading is from ${Insights.formatTime(ms)}."))
        assertEquals(1, logged().size)
    }

    @Test
    fun yesterdaysSummaryComesOnceFromItsHourComparedWithTheDayBefore() {
        // Noon: a day's figures count only once fetched after 03:00 the next day.
        val zone = zoneAtHour(12)
        relay {
            flat(500, 50)
            put("timezone", zone)
            // The home moved yesterday from a flat 33.21p tariff to the two-rate one.
            val y = LocalDate.now().minusDays(1).toString()
            val a = getJSONArray("accounts").getJSONObject(0).getJSONArray("electricity").getJSONObject(1).getJSONArray("agreements")
            a.getJSONObject(0).put("validTo", y)
            a.getJSONObject(1).put("validFrom", y)
        }
        prefs.summaryAlert = true
        val hour = LocalTime.now().hour
        prefs.summaryHour = hour + 1
        poll(LiveService.ACTION_START)
        assertNull(note(LiveService.SUMMARY_NOTIF_ID))

        prefs.summaryHour = hour
        poll()
        poll()
        // Yesterday: 14 half-hours at 12.46p and 34 at 28.62p of 0.5 kWh, 53.35p standing; gas
        // 2.4 kWh at 6.04p, 31.65p standing. The day before: 24 kWh at 33.21p, 46.36p standing.
        assertEquals("Electricity 24.0 kWh (£6.27), gas 2.4 kWh (£0.46). Total £6.73 — 24% less than the day before." +
            " Always-on: 1000 W.", text(note(LiveService.SUMMARY_NOTIF_ID)))
        assertEquals(listOf("Yesterday's energy"), logged())
    }
}
