package uk.telvovio

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPowerManager

/** Runs LiveService as Android does: its intents, its notification's actions and its broadcasts. */
abstract class LiveServiceHarness {
    protected val app = RuntimeEnvironment.getApplication()
    protected val prefs = Prefs(app)
    protected val nm: NotificationManager = app.getSystemService(NotificationManager::class.java)
    protected var service: ServiceController<LiveService>? = null
    private val standIns = mutableListOf<StandIn>()
    protected var polls = 0

    @Before
    fun begin() {
        // A test takes seconds: start it clear of a half-hour's end (and so of midnight), so no
        // slot, gas run or day changes under it. This JVM's zone is UTC.
        val left = 1_800_000L - System.currentTimeMillis() % 1_800_000L
        if (left < 60_000) Thread.sleep(left + 1_000)
        LiveService.listener = { polls++ }
    }

    @After
    fun end() {
        LiveService.listener = null
        service?.destroy()
        standIns.forEach { it.close() }
    }

    /** A stand-in with the shipped home in UTC, edited, and the relay pointed at it. */
    protected fun relay(edit: JSONObject.() -> Unit = {}): StandIn {
        val s = StandIn(StandIn.home().apply { put("timezone", "UTC"); edit() }).also { standIns += it }
        prefs.relayUrl = "${s.url}/api/live?token=relay-tok-5e8d21"
        return s
    }

    /** The same Wh in every half-hour. */
    protected fun JSONObject.flat(elecWh: Int, gasWh: Int) {
        getJSONObject("profile").put("electricity", JSONArray(List(48) { elecWh })).put("gas", JSONArray(List(48) { gasWh }))
    }

    protected fun command(intent: Intent): LiveService {
        val c = service ?: Robolectric.buildService(LiveService::class.java).create().also { service = it }
        c.withIntent(intent).startCommand(0, 1)
        idle()
        return c.get()
    }

    protected fun command(action: String) = command(Intent(app, LiveService::class.java).setAction(action))

    /** Start or refresh, and wait for that poll to finish. */
    protected fun poll(action: String = LiveService.ACTION_REFRESH) {
        val n = polls
        command(action)
        awaitPoll(n)
    }

    protected fun awaitPoll(before: Int) {
        val until = System.currentTimeMillis() + 20_000
        while (polls == before) {
            check(System.currentTimeMillis() < until) { "no poll finished" }
            Thread.sleep(10)
            idle()
        }
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Press a notification's action: its intent, as the system would deliver it. */
    protected fun tap(n: Notification, action: String) =
        command(shadowOf(n.actions.first { it.title == action }.actionIntent).savedIntent)

    protected fun note(id: Int): Notification? = shadowOf(nm).getNotification(id)
    protected fun title(n: Notification?) = n!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    protected fun text(n: Notification?) = n!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
}

@RunWith(RobolectricTestRunner::class)
class LiveServiceTest : LiveServiceHarness() {

    /**
     * Seconds until the executor's next poll (rounded), or null when none is waiting. The delay is
     * read off the service's own future: waiting out a minute or two of backoff would be too slow.
     */
    private fun nextPollIn(): Long? {
        val f = LiveService::class.java.getDeclaredField("nextPoll").apply { isAccessible = true }
        val next = f.get(service!!.get()) as ScheduledFuture<*>?
        return next?.takeUnless { it.isDone }?.let { Math.round(it.getDelay(TimeUnit.MILLISECONDS) / 1000.0) }
    }

    @Test
    fun aPollShowsDemandTodayCostAndGasWithRefreshAndStop() {
        relay { flat(500, 0) }
        poll(LiveService.ACTION_START)
        val n = note(LiveService.NOTIF_ID)
        val cost = Insights(app).load()!!.elecCostToday!!
        assertEquals("1.00 kW", title(n))
        assertEquals("Today %.2f kWh · £%.2f  ·  Gas 0.00 kWh".format(Locale.UK, prefs.loadReading()!!.todayKwh, cost), text(n))
        assertEquals(listOf("Refresh", "Stop"), n!!.actions.map { it.title })
        assertTrue(prefs.running)

        val before = polls
        tap(n, "Refresh")
        awaitPoll(before)
        val service = tap(n, "Stop")
        assertFalse(prefs.running)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(note(LiveService.NOTIF_ID))
    }

    @Test
    fun stopDuringAPollLeavesNoNotificationBehind() {
        relay { flat(500, 0) }
        poll(LiveService.ACTION_START)
        val n = note(LiveService.NOTIF_ID)!!
        val before = polls
        // A refresh starts a poll on the executor, and Stop is tapped while it runs.
        service!!.withIntent(Intent(app, LiveService::class.java).setAction(LiveService.ACTION_REFRESH)).startCommand(0, 1)
        tap(n, "Stop")
        val executor = LiveService::class.java.getDeclaredField("executor").apply { isAccessible = true }
            .get(service!!.get()) as java.util.concurrent.ExecutorService
        service!!.destroy()
        service = null
        // The poll ends and posts its result to the main thread, which then runs it.
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS))
        idle()
        assertNull(note(LiveService.NOTIF_ID))
        assertEquals(before, polls)
    }

    @Test
    fun aFailedPollSaysWhyBacksOffAndPollsSoonWhenTheNetworkReturns() {
        relay { getJSONObject("relay").put("ready", false) }
        poll(LiveService.ACTION_START)
        assertEquals("Octopus Live", title(note(LiveService.NOTIF_ID)))
        assertEquals("Couldn't update: Relay: not ready", text(note(LiveService.NOTIF_ID)))
        assertEquals(60L, nextPollIn())
        poll()
        assertEquals(120L, nextPollIn())

        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        idle()
        assertEquals(2L, nextPollIn())
        awaitPoll(polls)
        // The failures were forgotten: one more failure waits the base interval.
        assertEquals(60L, nextPollIn())
    }

    @Test
    fun screenOffHandsPollingToTheAlarmAndScreenOnTakesItBack() {
        relay { flat(500, 0) }
        poll(LiveService.ACTION_START)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertTrue(am.scheduledAlarms.isEmpty())

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertNull(nextPollIn())
        val alarm = am.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(SystemClock.elapsedRealtime() + LiveService.BG_INTERVAL_MS, alarm.triggerAtTime)

        // The alarm fires: one poll under a wake lock, released after, and the alarm set again.
        val before = polls
        alarm.operation!!.send()
        awaitPoll(before)
        val lock: PowerManager.WakeLock = ShadowPowerManager.getLatestWakeLock()
        assertFalse(lock.isHeld)
        assertEquals(1, shadowOf(lock).timesHeld)
        assertNull(nextPollIn())
        assertEquals(1, am.scheduledAlarms.size)
        assertTrue(prefs.lastSummary!!.endsWith("(screen off: updating every few minutes)"))

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        assertTrue(am.scheduledAlarms.isEmpty())
        // The 60 s cadence, counted from the reading the alarm's poll just fetched.
        assertTrue(nextPollIn()!! in 55L..60L)
    }

    @Test
    fun devModeShowsTheSampleHomeAndPostsEachSampleAlert() {
        prefs.devMode = true
        poll(LiveService.ACTION_START)
        val r = prefs.loadReading()!!
        val ins = Insights(app).load()!!
        assertEquals(LiveService.formatWatts(r.demandWatts!!), title(note(LiveService.NOTIF_ID)))
        assertTrue(text(note(LiveService.NOTIF_ID)).startsWith("Today %.2f kWh · £%.2f  ·  Gas %.2f kWh"
            .format(Locale.UK, r.todayKwh, ins.elecCostToday, r.gasTodayKwh)))
        // Today's half-hours add up to the reading, and there are past days to chart.
        assertEquals(r.todayKwh, ins.todaySlots.sum(), 0.001)
        assertEquals(7, ins.history.count { it.elecSlots.size == 48 && it.elecCost != null })
        assertNotNull(ins.priceNext)

        for (kind in listOf("gas", "high", "offline", "cheap", "summary")) {
            command(Intent(app, LiveService::class.java).setAction(LiveService.ACTION_DEV_ALERT).putExtra("kind", kind))
        }
        assertEquals(listOf(6, 5, 4, 3, 2), AlertLog.load(app).take(5).map { it.id })
        assertEquals("Yesterday's energy", title(note(LiveService.SUMMARY_NOTIF_ID)))

        prefs.devMode = false
        nm.cancelAll()
        command(Intent(app, LiveService::class.java).setAction(LiveService.ACTION_DEV_ALERT).putExtra("kind", "gas"))
        assertNull(note(LiveService.GAS_NOTIF_ID))
    }
}
