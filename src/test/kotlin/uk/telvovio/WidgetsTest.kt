/*
 * Exercises the app's widget providers under Robolectric: each test binds a provider to a fresh
 * id, broadcasts the system's update, idles the main looper and reads back the views the shadow
 * AppWidgetManager holds for that id. Every test starts from the cached reading and today's
 * insights that home() writes, with times taken from now. The helpers place, text and tap are the
 * only route to the views, and tap reports whichever service or activity the click started. The
 * last test points the app at a StandIn server to see a stale reading fetched and redrawn.
 */
package uk.telvovio

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The five widgets as a launcher shows them: bound, updated by the system's broadcast, then read back. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * Set in home() and used as the reading's timestamp; the stale test backdates from it.
     */
    private var now = 0L
    /**
     * Each place() binds the next id, so widgets placed in one test never share an id.
     */
    private var nextId = 1

    @Before
    fun home() {
        // Today's insights must stay today's while a test runs: the last minute before midnight
        // is waited out.
        val left = Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).toMillis()
        // With 40 s left before midnight this sleeps 40.1 s, so now falls in the new day.
        if (left < 60_000) Thread.sleep(left + 100)
        now = System.currentTimeMillis()
        // With a key set, providers show figures; the dial test clears it to reach the key prompt.
        prefs.apiKey = "sk_test_standin_7f3a9c2e51b84d06"
        // These figures drive the assertions: 1500 W renders as 1.50 kW, gasKw 2.5 as 2.5, and 75
        // run minutes as 1 h 15 min.
        prefs.saveReading(Reading(1500, 6.25, "14:05", now, gasTodayKwh = 8.4, gasReadAt = "13:30", gasKw = 2.5, gasRunMinutes = 75))
        // Slot 36 of 48 half-hours starts at 18:00, and its 0.9 kWh over half an hour is the 1.80
        // kW peak; 1.84 plus 0.51 gives the £2.35 cost total.
        Insights(app).save(InsightsData(
            updated = now, priceNow = 28.62, priceNext = 12.46,
            priceNextAt = LocalDate.now().atTime(23, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            elecCostToday = 1.84, gasCostToday = 0.51,
            todaySlots = List(48) { if (it == 36) 0.9 else 0.1 }, todaySlotPence = List(48) { if (it == 36) 25.76 else 2.86 },
        ))
    }

    /**
     * Runs the posted main-looper work, so receivers and redraws finish before a view is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Binds a widget of [cls] and sends it the update broadcast the system sends on placing it. */
    private fun place(cls: Class<out AppWidgetProvider>, options: Bundle = Bundle()): Int {
        val id = nextId++
        // Robolectric hands a broadcast to every receiver whose filter matches, named or not; the
        // system sends it to the one provider.
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filter { it.javaClass != cls }
            .forEach(app::unregisterReceiver)
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, cls))
        // Options are stored before the broadcast, so a provider that reads them while updating
        // sees the requested size.
        manager.updateAppWidgetOptions(id, options)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, cls))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        idle()
        return id
    }

    /**
     * Reads the view as inflated for that id; a missing view id throws rather than returning empty
     * text.
     */
    private fun text(id: Int, view: Int) = shadowOf(manager).getViewFor(id).findViewById<TextView>(view).text.toString()

    /** Taps the widget and returns what it started: a service or an activity. */
    private fun tap(id: Int): Intent {
        shadowOf(manager).getViewFor(id).findViewById<View>(R.id.widgetRoot).performClick()
        idle()
        // A started service is checked first, so the refresh tap is found even though activities
        // are also recorded.
        return shadowOf(app).nextStartedService ?: shadowOf(app).nextStartedActivity
    }

    @Test
    fun liveShowsDemandTodayAndGasAndATapRefreshes() {
        val id = place(OctopusWidget::class.java)
        assertEquals("1.50 kW", text(id, R.id.widgetDemand))
        val demand = shadowOf(manager).getViewFor(id).findViewById<TextView>(R.id.widgetDemand)
        assertEquals(app.getColor(R.color.elec_mid), demand.currentTextColor)
        assertEquals("6.25 kWh", text(id, R.id.widgetToday))
        assertEquals("Gas 8.40 kWh", text(id, R.id.widgetGas))
        assertEquals("Meter 14:05", text(id, R.id.widgetFooter))

        val tapped = tap(id)
        assertEquals("uk.telvovio.REFRESH", tapped.action)
        assertEquals(LiveService::class.java.name, tapped.component?.className)
    }

    @Test
    fun dialDrawsTheGaugeAndWithoutAKeyATapOpensTheApp() {
        val id = place(DialWidget::class.java)
        // 1.5 kW at 28.62p per kWh comes to 42.93p an hour, shown rounded as 43p.
        assertEquals("About 43p an hour", text(id, R.id.dialSub))
        val image = shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.dialImage)
        assertTrue((image.drawable as BitmapDrawable).bitmap.width > 0)

        prefs.apiKey = null
        // Redraws the placed widget, which now has no key to show figures with.
        Widgets.updateAll(app)
        assertEquals("Tap to add your API key", text(id, R.id.dialSub))
        assertEquals(MainActivity::class.java.name, tap(id).component?.className)
    }

    @Test
    fun energyShowsElectricityBesideGasAndOpensTheAppWhenAsked() {
        prefs.widgetOpensApp = true
        val id = place(EnergyWidget::class.java)
        assertEquals("1.50", text(id, R.id.energyElecValue))
        assertEquals("kW", text(id, R.id.energyElecUnit))
        assertEquals("GAS", text(id, R.id.energyRightLabel))
        assertEquals("2.5", text(id, R.id.energyRightValue))
        assertEquals("On for 1 h 15 min", text(id, R.id.energyRightSub))
        assertEquals(MainActivity::class.java.name, tap(id).component?.className)
    }

    @Test
    fun costShowsTodaysSpendAndThePriceLine() {
        val id = place(CostWidget::class.java)
        assertEquals("£2.35", text(id, R.id.costTotal))
        assertEquals("£1.84", text(id, R.id.costElec))
        assertEquals("51p", text(id, R.id.costGas))
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById<View>(R.id.costGasRow).visibility)
        assertEquals("28.6p", text(id, R.id.costPrice))
        assertEquals("↓ 12.5p from 23:30", text(id, R.id.costNext))
    }

    @Test
    fun chartShowsTheTotalAndThePeakHalfHour() {
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 160)
        }
        val id = place(ChartWidget::class.java, options)
        assertEquals("6.25 kWh · £1.84", text(id, R.id.chartTotal))
        assertEquals("Peak 18:00–18:30 · 1.80 kW avg · 26p", text(id, R.id.chartPeak))
        val density = app.resources.displayMetrics.density
        val chart = shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.chartImage)
        // The bitmap width follows the minimum width option: at density 1, a width of 300 gives
        // 272 px.
        assertEquals(((300 - 28) * density).toInt(), (chart.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun aStaleReadingIsFetchedInTheBackgroundAndRedrawn() {
        // Eleven minutes old, so the next placement treats the reading as stale.
        prefs.saveReading(Reading(1500, 6.25, "14:05", now - 11 * 60_000))
        // No fetch while the live service polls, nor before a key is set.
        prefs.running = true
        place(OctopusWidget::class.java)
        prefs.running = false
        prefs.apiKey = null
        place(OctopusWidget::class.java)
        // place() left only this provider registered, and it did not go async, so neither
        // placement fetched.
        assertFalse(shadowOf(shadowOf(app).registeredReceivers.single().broadcastReceiver).wentAsync())
        prefs.apiKey = "sk_test_standin_7f3a9c2e51b84d06"

        // A flat profile: 250 Wh a half-hour is 500 W at any hour.
        val home = StandIn.home().apply { getJSONObject("profile").put("electricity", JSONArray(List(48) { 250 })) }
        StandIn(home).use {
            val id = place(OctopusWidget::class.java)
            assertEquals("drawn from the cache first", "1.50 kW", text(id, R.id.widgetDemand))
            // The fetch ends on its own schedule, so the view is polled for up to 30 s, idling the
            // looper every 100 ms to let the redraw land.
            val until = System.currentTimeMillis() + 30_000
            while (text(id, R.id.widgetDemand) != "500 W" && System.currentTimeMillis() < until) {
                Thread.sleep(100)
                idle()
            }
            assertEquals("500 W", text(id, R.id.widgetDemand))
            // A successful fetch leaves no error recorded.
            assertNull(prefs.lastError)
        }
    }
}
