/*
 * Runs Insights.refresh() against a StandIn serving a local home, reached either through the API
 * key or through a relay URL with its token. Both runs are checked against the same Expect
 * figures: current and next price, today's costs, standing charges and meter ids. The two runs
 * differ in how many past days come back and in the relayHistory flag that refresh leaves set.
 */
package uk.telvovio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Insights.refresh() from Octopus's GraphQL and REST API with the key, and from the relay's /api/insights. */
@RunWith(RobolectricTestRunner::class)
class InsightsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    @Test
    fun fromOctopusWithTheKeyBackfillingOneDay() {
        val now = settle()
        val e = Expect(localHome(), now)
        StandIn(e.home).use {
            prefs.apiKey = KEY
            val d = Insights(app).refresh()!!
            assertFigures(e, d)
            // Going through the key backfills a single day, so history holds only yesterday, and
            // relayHistory stays false.
            assertEquals(1, d.history.size)
            assertFalse(prefs.relayHistory)
        }
    }

    @Test
    fun fromTheRelay() {
        val now = settle()
        val e = Expect(localHome(), now)
        StandIn(e.home).use { s ->
            prefs.relayUrl = "${s.url}/api/live?token=$RELAY_TOKEN"
            val d = Insights(app).refresh()!!
            assertFigures(e, d)
            // The relay run returns seven past days and sets relayHistory to true.
            assertEquals(7, d.history.size)
            assertTrue(prefs.relayHistory)
        }
    }

    private fun assertFigures(e: Expect, d: InsightsData) {
        assertNull(d.error)
        assertEquals("E-2R-VAR-24-04-01-A", d.tariff)
        // Day and night take turns, so the next price is the other one, from the slot where it starts.
        val now = e.rate(e.slot)
        // Steps through half-hour slots from the current one, up to two days ahead, to the first
        // slot whose rate differs from now; first() throws if there is none.
        val at = (e.slot until e.slot + 2 * 86_400_000 step SLOT).first { e.rate(it) != now }
        assertEquals(now, d.priceNow)
        assertEquals(e.rate(at), d.priceNext)
        assertEquals(at, d.priceNextAt)
        assertEquals(e.cost(e.midnight), d.elecCostToday!!, 1e-9)
        // Gas cost in pounds is today's Wh converted to kWh, priced at 6.04p, plus 31.65p
        // standing, all divided by 100. For example, 2400 Wh gives (14.496 + 31.65) / 100 =
        // £0.46146.
        assertEquals((e.sum(e.gas, e.midnight) / 1000 * 6.04 + 31.65) / 100, d.gasCostToday!!, 1e-9)
        assertEquals(53.35, d.elecStanding)
        assertEquals(31.65, d.gasStanding)
        assertEquals("1200012345670", d.mpan)
        assertEquals("7654321098", d.mprn)

        // The last history entry is yesterday, summed from yesterday's midnight up to today's.
        val y = d.history.last()
        assertEquals(e.local(e.yesterday).toLocalDate().toString(), y.date)
        assertEquals(e.sum(e.elec, e.yesterday, e.midnight) / 1000, y.elecKwh, 1e-9)
        assertEquals(e.cost(e.yesterday, e.midnight), y.elecCost!!, 1e-4)
        assertEquals(e.sum(e.gas, e.yesterday, e.midnight) / 1000, y.gasKwh!!, 1e-9)
    }
}
