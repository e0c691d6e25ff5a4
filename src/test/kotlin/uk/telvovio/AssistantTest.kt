/*
 * Calls AssistantHost's three functions and compares each answer with an object built by hand. The
 * answers come from what Prefs and Insights have stored. That data is set up in one of two ways:
 * by running Insights.refresh while a StandIn serves an edited home, or by saving a Reading and
 * InsightsData directly. The cheapest-times answer depends on the clock, so its expected value is
 * worked out from the time read just before and just after the call.
 */
package uk.telvovio

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.telvovio.host.AssistantHost
import uk.telvovio.host.AssistantHost.Companion.CHEAPEST_ELECTRICITY
import uk.telvovio.host.AssistantHost.Companion.GAS_STATUS
import uk.telvovio.host.AssistantHost.Companion.LIVE_ENERGY_USAGE

/** Job 16: the assistant's three questions, asked through the AppFunctions host stand-in. */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val host = AssistantHost(app)

    @Test
    fun answersEachQuestionFromTheSavedReadingInsightsAndRates() {
        // Night 00:30-07:30 UTC in two back-to-back rates at one price, so they must merge.
        val home = StandIn.home().put("timezone", "UTC")
        home.getJSONObject("tariffs").getJSONObject("E-2R-VAR-24-04-01-A")
            .put("unitRates", org.json.JSONObject().put("00:30", 12.46).put("03:00", 12.46).put("07:30", 28.62))
        StandIn(home).use {
            prefs.apiKey = "sk_test_standin_7f3a9c2e51b84d06"
            // refresh() runs inside use, while the server is still up; the host calls below happen
            // after it has closed, so they can only answer from what refresh saved.
            Insights(app).refresh()
        }
        prefs.saveReading(Reading(1234, 8.4, "14:05", System.currentTimeMillis(), gasTodayKwh = 5.2,
            gasReadAt = "14:00", gasKw = 2.4, gasRunMinutes = 90, gasRunSince = "12:30"))
        // The latest half-hour is exactly at the gas-on threshold (100 Wh); an earlier one is higher.
        Insights(app).save(InsightsData(priceNow = 28.62, elecCostToday = 2.31, gasCostToday = 0.62,
            todayGasSlots = listOf(1.2, 0.1)))

        // Each figure is read from the saved Reading or InsightsData: 1234 W is shown as 1.23 kW
        // and 28.62 as 28.6p. The true gasIsOn shows that a half-hour exactly at the threshold
        // counts as on.
        assertEquals(EnergyUsage(1234, 8.4, 2.31, 5.2, 0.62, true, 28.62, "14:05",
            "You're using 1.23 kW right now, with 8.40 kWh of electricity today (£2.31) and 5.20 kWh of gas " +
                "(£0.62), and the gas is on; electricity is 28.6p/kWh (meter reading at 14:05)."),
            host.call(LIVE_ENERGY_USAGE))

        // The 90 run minutes come out as "1 h 30 min"; the 2.4 kW, the 12:30 start and the 14:00
        // time come from the saved Reading.
        assertEquals(GasStatus(true, 90, "12:30", 2.4, 5.2, "14:00",
            "The gas has been on for 1 h 30 min since 12:30, at 2.4 kW in the latest half-hour, " +
                "with 5.20 kWh used today."),
            host.call(GAS_STATUS))

        val before = System.currentTimeMillis()
        val cheap = host.call(CHEAPEST_ELECTRICITY) as CheapestElectricity
        val after = System.currentTimeMillis()
        // Worked out from the clock on both sides of the call, so a minute or slot turning over
        // during it cannot fail the test.
        assertTrue("$cheap", listOf(expectedCheapest(before), expectedCheapest(after)).any {
            it.first == cheap.priceNowPencePerKwh && it.second == cheap.cheapestTimes
        })
        // The delta of 0.0 means the price is passed through unrounded, while the summary shows it
        // to one decimal place as 12.5p.
        assertEquals(12.46, cheap.cheapestPencePerKwh!!, 0.0)
        val t = cheap.cheapestTimes.first()
        assertTrue(cheap.summary, cheap.summary.contains("lowest in the next 24 hours is 12.5p/kWh, " +
            "from ${t.startTime} to ${t.endTime}"))
    }

    /** Price now and the night periods (00:30-07:30 UTC) cut to the 24 hours from [now]. */
    private fun expectedCheapest(now: Long): Pair<Double, List<PriceTime>> {
        val today = LocalDate.now(ZoneOffset.UTC)
        // Tonight's and tomorrow night's periods in epoch millis: 30 and 450 minutes after UTC
        // midnight are 00:30 and 07:30.
        val nights = (0L..1L).map {
            val midnight = today.plusDays(it).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            midnight + 30 * 60_000L to midnight + 450 * 60_000L
        }
        val end = now + 24 * 3_600_000L
        // Keeps the periods that overlap the 24 hours from now and clips them to that window. For
        // example, at 03:00 tonight's period becomes 03:00–07:30 and tomorrow's becomes
        // 00:30–03:00, because the window ends at 03:00 tomorrow.
        val times = nights.filter { it.second > now && it.first < end }.map {
            PriceTime(Insights.formatTime(maxOf(it.first, now)), Insights.formatTime(minOf(it.second, end)), 12.46)
        }
        // Inside a night period the price now is the night rate; otherwise it is the day rate.
        return (if (nights.any { now >= it.first && now < it.second }) 12.46 else 28.62) to times
    }

    @Test
    fun aHomeWithoutGasHasNoGasFiguresAndTheGasOff() {
        val home = StandIn.home()
        // With the gas entry removed from the account, the usage and gas answers below are
        // expected to carry no gas figures at all.
        home.getJSONArray("accounts").getJSONObject(0).remove("gas")
        val (usage, gas) = StandIn(home).use {
            prefs.apiKey = "sk_test_standin_7f3a9c2e51b84d06"
            Insights(app).refresh()
            // No reading saved yet: the first answer fetches one and saves it.
            host.call(LIVE_ENERGY_USAGE) as EnergyUsage to host.call(GAS_STATUS) as GasStatus
        }
        // requireNotNull fails with this message, not a bare null error, if the first call did not
        // save the reading it fetched.
        val saved = requireNotNull(prefs.loadReading()) { "the fetched reading was not saved" }
        assertEquals(saved.todayKwh, usage.electricityTodayKwh, 0.0)
        // The gas fields are expected to be null, and gasIsOn false, rather than zero.
        assertEquals(listOf(null, null, false), listOf(usage.gasTodayKwh, usage.gasCostTodayPounds, usage.gasIsOn))
        assertEquals(GasStatus(false, 0, null, null, null, null, "There are no gas readings from a smart gas meter."), gas)
    }

    @Test
    fun withNoRatesThereAreNoPricesAndNoTimes() {
        prefs.saveReading(Reading(420, 3.1, "09:15", System.currentTimeMillis()))
        assertEquals(CheapestElectricity(null, null, emptyList(), "There are no electricity prices saved yet."),
            host.call(CHEAPEST_ELECTRICITY))
        val usage = host.call(LIVE_ENERGY_USAGE) as EnergyUsage
        assertEquals(null, usage.priceNowPencePerKwh)
        // With no InsightsData saved, the summary leaves out the cost and price clauses, and 420 W
        // stays in watts instead of being shown in kW.
        assertEquals("You're using 420 W right now, with 3.10 kWh of electricity today (meter reading at 09:15).",
            usage.summary)
    }
}
