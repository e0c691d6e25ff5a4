package uk.telvovio

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.service.quicksettings.TileService
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The live readout.
 *
 * A foreground service that polls the meter on a single background thread, keeps the live
 * notification, the widget and the tile current, and posts the gas, high-usage, offline,
 * cheap-price and daily-summary alerts. With the screen off, polling moves to an alarm.
 */
class LiveService : Service() {

    companion object {
        const val ACTION_START = "uk.telvovio.START"
        const val ACTION_REFRESH = "uk.telvovio.REFRESH"
        const val ACTION_STOP = "uk.telvovio.STOP"
        /** Post a sample alert of the given "kind" (dev mode only). */
        const val ACTION_DEV_ALERT = "uk.telvovio.DEV_ALERT"
        /** Broadcast by the background alarm: one poll. */
        const val ACTION_BG_POLL = "uk.telvovio.BG_POLL"
        /** Silence the high-usage alert until the usage stops (a notification action). */
        const val ACTION_MUTE_HIGH = "uk.telvovio.MUTE_HIGH"
        /** Silence the gas alert until gas goes off (a notification action). */
        const val ACTION_MUTE_GAS = "uk.telvovio.MUTE_GAS"
        const val CHANNEL_ID = "live"
        const val GAS_CHANNEL_ID = "gas_alerts"
        const val INFO_CHANNEL_ID = "info"
        /** Silent channel for reposts of a warning that is already showing. */
        const val WARN_QUIET_CHANNEL_ID = "warnings_ongoing"
        /**
         * Notification ids also serve as bases for request codes (id + 10, id + 20). Codes 0 to 3
         * belong to the live notification's intents and the alarm, so these must stay clear of
         * them.
         */
        const val NOTIF_ID = 1
        const val GAS_NOTIF_ID = 2
        const val HIGH_NOTIF_ID = 3
        /** Gas still on after this long gets an alert. */
        const val GAS_ALERT_MINUTES = 90
        /** Group of the live notification; each alert has its own group, [GROUP_PREFIX] plus its id. */
        const val GROUP_LIVE = "uk.telvovio.LIVE"
        const val GROUP_PREFIX = "uk.telvovio.N"
        /** The persisted since-when of the current high-usage run, 0 when usage is below the limit. */
        const val K_HIGH_SINCE = "alert_highSince"
        private const val K_OFFLINE_SENT = "alert_offlineSent"
        private const val K_CHEAP_SENT = "alert_cheapSent"
        private const val K_SUMMARY_SENT = "alert_summarySent"
        const val OFFLINE_NOTIF_ID = 4
        const val CHEAP_NOTIF_ID = 5
        const val SUMMARY_NOTIF_ID = 6
        /** No new reading in this long gets an offline alert. */
        const val OFFLINE_MS = 30 * 60 * 1000L

        /** Receives the summary text after each poll. */
        @Volatile
        var listener: ((String) -> Unit)? = null

        /**
         * Minimum polling interval with the screen off. The background interval is the user's,
         * but never below this.
         */
        const val BG_INTERVAL_MS = 5 * 60 * 1000L

        fun start(context: Context, action: String = ACTION_START) {
            context.startForegroundService(
                Intent(context, LiveService::class.java).setAction(action)
            )
        }

        /**
         * The electricity draw in whichever unit reads best: watts under a kilowatt, kW above
         * (two decimals).
         */
        fun formatWatts(w: Int): String =
            if (w >= 1000) "%.2f kW".format(java.util.Locale.UK, w / 1000.0) else "$w W"

        /** "45 min", "3 h", "1 h 20 min". */
        fun duration(min: Int): String = when {
            min < 60 -> "$min min"
            min % 60 == 0 -> "${min / 60} h"
            else -> "${min / 60} h ${min % 60} min"
        }

        /** A kW limit without a trailing ".0": "3", "2.5". */
        fun trimKw(v: Float): String =
            if (v == kotlin.math.floor(v)) v.toLong().toString()
            else "%.1f".format(java.util.Locale.UK, v)

        /** The notification colour by demand: green at idle, amber, then red. */
        fun levelColor(w: Int?): Int = when {
            // null, meaning no reading, is grey. Under 500 W is green, under 2000 W amber, and
            // from 2000 W red.
            w == null -> Color.rgb(0x78, 0x78, 0x8C)
            w < 500 -> Color.rgb(0x28, 0xB4, 0x6E)
            w < 2000 -> Color.rgb(0xF0, 0xA0, 0x1E)
            else -> Color.rgb(0xE6, 0x46, 0x4B)
        }
    }

    /**
     * There is one thread, so polls never overlap. last, lastError and failures are written here
     * and read on the main thread.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var nextPoll: ScheduledFuture<*>? = null

    private lateinit var prefs: Prefs
    private lateinit var api: OctopusApi

    private lateinit var insights: Insights
    private var ins: InsightsData? = null

    private var last: Reading? = null
    private var lastError: String? = null
    private var failures = 0

    /** Since when usage has been at or above highKw (0 when below), restored across restarts. */
    private var highSince = 0L
    /**
     * This flag is in memory only. After a restart the first qualifying poll posts as a fresh
     * alert, even with sticky warnings off.
     */
    private var highNotified = false

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        api = OctopusApi(this)
        insights = Insights(this)
        last = prefs.loadReading()
        highSince = prefs.long(K_HIGH_SINCE)
        ins = insights.load()
        createChannel()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(ACTION_BG_POLL)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // RECEIVER_NOT_EXPORTED keeps other apps from sending BG_POLL to this receiver. System
            // broadcasts such as screen on and off still arrive.
            registerReceiver(screenReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(screenReceiver, filter)
        }
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // If the service starts with the screen off, the first poll's onPollFinished arms the
        // alarm.
        screenOn = pm.isInteractive
        // Poll again soon when the network comes back after failed polls.
        try { getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(networkCallback) }
        catch (_: Exception) { }
    }

    private var screenOn = true

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    screenOn = false
                    // Off screen, the alarm takes over from the executor loop.
                    nextPoll?.cancel(false)
                    scheduleBackground()
                }
                Intent.ACTION_SCREEN_ON -> {
                    screenOn = true
                    cancelBackground()
                    // Resume the user's cadence measured from the last reading.
                    val age = (System.currentTimeMillis() - (last?.fetchedAt ?: 0L)) / 1000
                    // With no reading yet, fetchedAt counts as 0, so the age is huge and the poll
                    // runs at once. For example, a 60 s interval and a 20 s old reading wait 40 s.
                    schedule((prefs.intervalSeconds - age).coerceAtLeast(0L))
                }
                // The background alarm fired: poll under a wake lock.
                ACTION_BG_POLL -> {
                    // The lock is taken before scheduling. onPollFinished releases it while the
                    // screen is off.
                    acquireWakeLock()
                    schedule(0)
                }
            }
        }
    }

    /** On reconnect, poll soon rather than after whatever backoff the failures earned. */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The callback runs off the main thread. Posting keeps the state checks and scheduling
            // on the main thread.
            main.post {
                if (lastError != null && prefs.running) {
                    failures = 0
                    if (!screenOn) acquireWakeLock()
                    // This replaces any pending backoff delay. failures was reset just above, so
                    // the following poll uses the base interval again.
                    schedule(2)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground runs before the action is read, even for STOP and the mutes. A start
        // through startForegroundService must reach startForeground promptly or the system stops
        // the app.
        val n = buildNotification()
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(
                NOTIF_ID,
                n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIF_ID, n)
        }
        when (intent?.action) {
            ACTION_STOP -> {
                // running is cleared before the alarm is cancelled. scheduleBackground checks it,
                // so a later screen-off cannot re-arm polling.
                prefs.running = false
                cancelBackground()
                Widgets.updateAll(this)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_DEV_ALERT -> {
                // Outside dev mode this action is ignored, but the service keeps running.
                if (prefs.devMode) devAlert(intent?.getStringExtra("kind").orEmpty())
                return START_STICKY
            }
            // "Mute until it's off": cancel the alert and mark the current event, so it
            // re-alerts only once the condition clears (a fresh event).
            ACTION_MUTE_HIGH, ACTION_MUTE_GAS -> {
                val nm = getSystemService(NotificationManager::class.java)
                if (intent?.action == ACTION_MUTE_GAS) {
                    // The mute stores the key of the alert now showing, "day@runSince". It stops
                    // matching on the next day or the next run start.
                    prefs.mutedGasRun = prefs.gasAlertSentFor
                    nm.cancel(GAS_NOTIF_ID)
                } else {
                    // The mute holds only while highSince keeps this value. Dropping below the
                    // limit resets highSince to 0, and the next run gets a new timestamp.
                    prefs.mutedHighSince = highSince
                    nm.cancel(HIGH_NOTIF_ID)
                }
                // A mute does not start a stopped service.
                if (!prefs.running) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }
                return START_STICKY
            }
        }
        // Start, refresh or a restart: run and poll now.
        prefs.running = true
        schedule(0)
        return START_STICKY
    }

    override fun onDestroy() {
        runCatching { unregisterReceiver(screenReceiver) }
        runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(networkCallback) }
        cancelBackground()
        releaseWakeLock()
        // shutdownNow interrupts a poll that is still running.
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun schedule(delaySeconds: Long) {
        // cancel(false) lets a poll that is already running finish. Only one future is tracked, so
        // each call replaces the pending one.
        nextPoll?.cancel(false)
        // After onDestroy's shutdownNow, late calls from the receivers or main posts return here.
        // Scheduling on a shut-down executor would throw.
        if (executor.isShutdown) return
        nextPoll = executor.schedule({ poll() }, delaySeconds, TimeUnit.SECONDS)
    }

    private fun poll() {
        try {
            last = if (prefs.devMode) DevData.reading(this) else api.fetch()
            lastError = null
            failures = 0
            prefs.saveReading(last!!)
        } catch (e: Exception) {
            // If the exception has no message, its class name is shown instead.
            lastError = e.message ?: e.javaClass.simpleName
            failures++
        }
        // A success stores null here, clearing the persisted error.
        prefs.lastError = lastError
        try {
            ins = if (prefs.devMode) {
                DevData.insights(this).also { insights.save(it) }
            } else {
                insights.refresh()
            }
        } catch (_: Exception) {
            // Keep the previous day and prices: the next poll retries them, and a failed
            // consumption fetch is no reason to blank everything already fetched.
        }
        // Touch the notification and widget on the main thread.
        main.post { onPollFinished() }
    }

    private fun onPollFinished() {
        // A poll that ends after Stop or onDestroy must not post the live notification again.
        if (!prefs.running || executor.isShutdown) return
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIF_ID, buildNotification())
        Widgets.updateAll(this)

        prefs.lastSummary = summaryText()
        listener?.invoke(summaryText())

        // Alerts only read good data: a failed poll must not fire a gas or high-usage alert from
        // a stale reading. (The offline check is the exception: it exists for failed polls.)
        if (lastError == null) {
            last?.let { checkGasAlert(it) }
            last?.let { checkHighUsage(it) }
        }
        checkOffline()
        // Cheap-price and summary checks wait until insights have loaded at least once.
        ins?.let {
            checkCheapPrices()
            checkDailySummary(it)
        }

        // Ask the tile to refresh.
        try {
            TileService.requestListeningState(this, ComponentName(this, LiveTile::class.java))
        } catch (_: Exception) {
        }

        // With the screen off, no executor poll is scheduled. The alarm drives the next one.
        if (!screenOn) {
            // Hand off to the alarm cadence and drop the wake lock we held through this poll.
            scheduleBackground()
            releaseWakeLock()
            return
        }

        // The configured interval, floored at 10 s when a relay is set and 30 s otherwise;
        // after failures it backs off, doubling up to 16 times, at most 600 s.
        val floor = if (prefs.relayUrl.isNullOrBlank()) 30 else 10
        val base = prefs.intervalSeconds.coerceAtLeast(floor.toLong())
        val delay = if (failures == 0) base
        else (base shl (failures - 1).coerceAtMost(4)).coerceAtMost(600)
        schedule(delay)
    }

    /** Alert when gas has been on for at least the set minutes. */
    private fun checkGasAlert(r: Reading) {
        val nm = getSystemService(NotificationManager::class.java)
        val gasOn = prefs.gasAlert
                && r.gasTodayKwh != null
                && r.gasRunMinutes >= prefs.gasAlertMinutes
        if (!gasOn) {
            // Sticky alerts are ongoing and cannot be swiped away, so the code must remove them
            // once gas is off. Non-sticky alerts are left until tapped.
            if (prefs.stickyWarnings) nm.cancel(GAS_NOTIF_ID)
            return
        }
        // Calendar day plus run start: the same boiler run does not re-alert all day,
        // while the next evening's run does.
        val day = LocalDate.now()
        val runSince = r.gasRunSince
        // If the run start is null, the key ends in "@null". Every run with no known start on that
        // day then shares one key, and so one alert and one mute.
        val key = "$day@$runSince"
        if (prefs.mutedGasRun == key) return
        // With sticky warnings, every qualifying poll reposts. Reposts go to the quiet channel and
        // are not logged. Without sticky warnings, each key alerts once.
        val repeat = prefs.gasAlertSentFor == key
        if (!prefs.stickyWarnings && repeat) return
        prefs.gasAlertSentFor = key
        val since =
            if (runSince != null) "Since $runSince"
            else "Still on"
        // A missing gas rate shows as 0.0 kW.
        val last = " · %.1f kW in the latest half-hour. ".format(Locale.UK, r.gasKw ?: 0.0)
        postWarning(
            id = GAS_NOTIF_ID,
            title = "Gas on for " + duration(r.gasRunMinutes),
            text = "$since$last" +
                    "Gas readings arrive about an hour late, so it may already be off.",
            colour = Color.rgb(0xF0, 0x7A, 0x2A),
            icon = R.drawable.ic_flame,
            ongoing = repeat,
            muteAction = ACTION_MUTE_GAS
        )
    }

    /** Usage at or above the limit, sustained for the set minutes: an alert. */
    private fun checkHighUsage(r: Reading) {
        val w = r.demandWatts ?: return
        val nm = getSystemService(NotificationManager::class.java)
        // A 3 kW limit means 3000 W. Exactly 3000 W counts as high.
        if (w < prefs.highKw * 1000f) {
            if (highSince != 0L) setHighSince(0L)
            if (prefs.stickyWarnings) nm.cancel(HIGH_NOTIF_ID)
            return
        }
        // The run is timed from the first poll that saw usage at or above the limit, not from when
        // usage actually rose.
        if (highSince == 0L) setHighSince(System.currentTimeMillis())
        // Integer division floors, so 119 seconds gives a 1 minute run.
        val runMin = ((System.currentTimeMillis() - highSince) / 60_000).toInt()
        if (!prefs.highAlert || runMin < prefs.highMinutes) {
            // The pinned alert is cleared only when alerting is switched off. A run that has not
            // lasted long enough yet leaves any existing alert alone.
            if (!prefs.highAlert && prefs.stickyWarnings) nm.cancel(HIGH_NOTIF_ID)
            return // alerting off, or not sustained yet: accumulate silently.
        }
        // The user muted this run: wait it out and re-alert only after it clears (a new since).
        if (prefs.mutedHighSince == highSince) return
        val alreadyLive = highNotified
        if (!prefs.stickyWarnings && alreadyLive) return
        highNotified = true
        val sinceTime = Insights.formatTime(highSince)
        postWarning(
            id = HIGH_NOTIF_ID,
            title = "Electricity above ${trimKw(prefs.highKw)} kW for ${duration(runMin)}",
            text = "Since $sinceTime · ${formatWatts(w)} now. Is something left on?",
            colour = Color.rgb(0xE5, 0x48, 0x4D),
            icon = R.drawable.ic_bolt,
            ongoing = alreadyLive,
            muteAction = ACTION_MUTE_HIGH
        )
    }

    private fun setHighSince(t: Long) {
        highSince = t
        highNotified = false
        prefs.setLong(K_HIGH_SINCE, t)
    }

    /**
     * Post a warning. Default behaviour: a one-shot alert, dismissed on tap. With stickyWarnings
     * it instead stays pinned in the shade and gains a Mute action.
     * [ongoing] marks a repost while the same warning is already live: it goes to the silent
     * channel and is not logged to history again.
     */
    private fun postWarning(
        id: Int, title: String, text: String, colour: Int, icon: Int, ongoing: Boolean,
        muteAction: String
    ) {
        val sticky = prefs.stickyWarnings
        val open = PendingIntent.getActivity(
            this, id + 10, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // A first posting of either warning, gas or high usage, goes to the high-importance alerts
        // channel.
        val b = Notification.Builder(this, if (ongoing) WARN_QUIET_CHANNEL_ID else GAS_CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setColor(colour)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setGroup(GROUP_PREFIX + id)
        // A sticky warning cannot be swiped away. It is cleared by code when the condition ends,
        // or by its Mute action.
        if (sticky) {
            val mute = PendingIntent.getService(
                this, id + 20,
                Intent(this, LiveService::class.java).setAction(muteAction),
                PendingIntent.FLAG_IMMUTABLE
            )
            b.setOngoing(true).setAutoCancel(false)
                .addAction(
                    Notification.Action.Builder(
                        null, getString(R.string.mute_until_off), mute
                    ).build()
                )
        } else {
            b.setAutoCancel(true)
        }
        getSystemService(NotificationManager::class.java).notify(id, b.build())
        // Only a first posting is a logged event; a repost only updates the shade.
        if (!ongoing) {
            // Only the first sentence is logged. For the gas text that is "Since 19:20 · 8.4 kW in
            // the latest half-hour".
            AlertLog.add(this, id, title, text.substringBefore(". "))
        }
    }

    /** Fire one sample of each alert, through the real paths (dev mode only). */
    private fun devAlert(kind: String) = when (kind) {
        "gas" -> postWarning(
            id = GAS_NOTIF_ID,
            title = "Gas on for 2 h 10 min",
            text = "Since 19:20 · 8.4 kW in the latest half-hour. " +
                    "Gas readings arrive about an hour late, so it may already be off.",
            colour = Color.rgb(0xF0, 0x7A, 0x2A),
            icon = R.drawable.ic_flame,
            ongoing = false,
            muteAction = ACTION_MUTE_GAS
        )
        "high" -> postWarning(
            id = HIGH_NOTIF_ID,
            title = "Electricity above 3 kW for 50 min",
            text = "Since 21:40 · 3.42 kW now. Is something left on?",
            colour = Color.rgb(0xE5, 0x48, 0x4D),
            icon = R.drawable.ic_bolt,
            ongoing = false,
            muteAction = ACTION_MUTE_HIGH
        )
        "offline" -> notifyAlert(
            OFFLINE_NOTIF_ID, GAS_CHANNEL_ID,
            "No new energy readings",
            "Your Home Mini hasn't sent a reading for 30 minutes.",
            Color.rgb(0xFF, 0xB3, 0x00)
        )
        "cheap" -> notifyAlert(
            CHEAP_NOTIF_ID, INFO_CHANNEL_ID,
            "Cheap electricity from 01:00",
            "4.2p/kWh until 04:30. A good time for the washing or charging.",
            Color.rgb(0x1F, 0xA4, 0x63)
        )
        "summary" -> notifyAlert(
            SUMMARY_NOTIF_ID, INFO_CHANNEL_ID,
            "Yesterday's energy",
            "£3.12 · 7.4 kWh electricity, 16.2 kWh gas. 8% less than the day before.",
            Color.rgb(0xE8, 0x47, 0x8B)
        )
        else -> Unit
    }

    /** A one-shot alert, dismissed on tap and logged to history. */
    private fun notifyAlert(
        id: Int, channel: String, title: String, text: String, color: Int,
        icon: Int = R.drawable.ic_bolt
    ) {
        val open = PendingIntent.getActivity(
            this, id + 10, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(this, channel)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setColor(color)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setGroup(GROUP_PREFIX + id)
            .build()
        getSystemService(NotificationManager::class.java).notify(id, n)
        // The texts passed here contain no newline, so the whole text is logged.
        AlertLog.add(this, id, title, text.substringBefore("\n"))
    }

    /** Alert once per event when polls keep failing or the meter's latest reading is too old. */
    private fun checkOffline() {
        if (!prefs.offlineAlert) return
        val now = System.currentTimeMillis()
        val r = last
        val readAt = r?.readAtMs
        // The first case covers polls still failing while the last good fetch is over 30 minutes
        // old. The second covers polls that succeed while the meter's own reading is stale. With
        // no reading ever fetched, nothing is due.
        val (due, key, text) = when {
            lastError != null && r != null && now - r.fetchedAt > OFFLINE_MS ->
                Triple(
                    true, "err@${r.fetchedAt}",
                    "No readings for ${(now - r.fetchedAt) / 60_000} min: $lastError"
                )
            lastError == null && readAt != null && now - readAt > OFFLINE_MS ->
                Triple(
                    true, "mini@$readAt",
                    "The latest meter reading is from ${Insights.formatTime(readAt)}. " +
                            "Your Home Mini may be offline - check its light, or unplug it for 10 seconds."
                )
            else -> Triple(false, "", "")
        }
        // The key carries the stale timestamp, so each stale reading alerts once. It also persists
        // across restarts.
        if (due && prefs.str(K_OFFLINE_SENT) != key) {
            prefs.setStr(K_OFFLINE_SENT, key)
            notifyAlert(
                OFFLINE_NOTIF_ID, GAS_CHANNEL_ID,
                "No new energy readings", text,
                Color.rgb(0xFF, 0xB3, 0x00)
            )
        }
    }

    /** One alert per cheap block in the next 18 hours; the last 50 alerted block starts are remembered. */
    private fun checkCheapPrices() {
        if (!prefs.cheapAlert) return
        val blocks = insights.cheapBlocks(prefs.cheapPence, 18 * 60 * 60 * 1000L)
        val sent = (prefs.str(K_CHEAP_SENT) ?: "").split(",")
            .filter { it.isNotBlank() }
            .toMutableList()
        for (rate in blocks) {
            val key = rate.from.toString()
            if (sent.contains(key)) continue
            sent.add(key)
            // A block still running may have begun yesterday, and counts as today's. Within the 18
            // hour window, any later date is the next day.
            val day =
                if (!Instant.ofEpochMilli(rate.from).atZone(ZoneId.systemDefault()).toLocalDate().isAfter(LocalDate.now())) "Today"
                else "Tomorrow"
            val title = "Cheap electricity %s %s–%s".format(
                Locale.UK, day.lowercase(Locale.ROOT),
                Insights.formatTime(rate.from), Insights.formatTime(rate.to)
            )
            val text = ("%s from %s to %s, as low as %.1fp/kWh. " +
                    "A good time for the washing machine, dishwasher or charging.").format(
                Locale.UK, day, Insights.formatTime(rate.from), Insights.formatTime(rate.to), rate.p
            )
            // Every block posts under the same id. A second block in one pass replaces the first
            // in the shade, though both are logged.
            notifyAlert(CHEAP_NOTIF_ID, INFO_CHANNEL_ID, title, text, Color.rgb(0x00, 0xE6, 0x76))
        }
        // New keys are appended, so takeLast keeps the 50 most recent starts.
        prefs.setStr(K_CHEAP_SENT, sent.takeLast(50).joinToString(","))
    }

    /** Yesterday's usage and cost, once a day from the set hour. */
    private fun checkDailySummary(d: InsightsData) {
        if (!prefs.summaryAlert) return
        val today = LocalDate.now()
        if (LocalTime.now().hour < prefs.summaryHour) return
        if (prefs.str(K_SUMMARY_SENT) == today.toString()) return
        val y = d.history.firstOrNull { it.date == today.minusDays(1).toString() }
        // If yesterday has no figures yet, or zero electricity, the day is not marked as sent, so
        // a later poll tries again.
        if (y == null || y.elecKwh <= 0.0) return
        // Only figures fetched after 03:00 today count as yesterday's full day.
        val settled = today.atStartOfDay(ZoneId.systemDefault()).plusHours(3).toInstant().toEpochMilli()
        if (y.fetchedAt < settled) return
        // The day is marked before posting, so a crash during posting does not lead to a repeat.
        prefs.setStr(K_SUMMARY_SENT, today.toString())
        val parts = mutableListOf<String>()
        parts.add(
            "Electricity %.1f kWh".format(Locale.UK, y.elecKwh) +
                    (y.elecCost?.let { " (£%.2f)".format(Locale.UK, it) } ?: "")
        )
        y.gasKwh?.let { g ->
            parts.add(
                "gas %.1f kWh".format(Locale.UK, g) +
                        (y.gasCost?.let { " (£%.2f)".format(Locale.UK, it) } ?: "")
            )
        }
        var text = parts.joinToString(", ") + "."
        // A missing cost counts as 0. With neither cost known, no total or comparison is shown.
        val total = (y.elecCost ?: 0.0) + (y.gasCost ?: 0.0)
        val before = d.history.firstOrNull { it.date == today.minusDays(2).toString() }
        if (total > 0.0) {
            val withTotal = text + " Total £%.2f".format(Locale.UK, total)
            // The comparison with the day before is made only when that day has a baseW value. A
            // zero total for that day is treated as having nothing to compare.
            val beforeTotal = before?.takeIf { it.baseW != null }
                ?.let { (it.elecCost ?: 0.0) + (it.gasCost ?: 0.0) }
            text = if (beforeTotal != null && beforeTotal > 0.0) {
                // For example, £3.12 against £3.39 gives -7.96, which rounds to -8 and reads "8%
                // less". Math.round rounds halves up, so -0.5 becomes 0, "the same".
                val pct = Math.round((total - beforeTotal) / beforeTotal * 100.0)
                withTotal + when {
                    pct > 0L -> " — $pct% more than the day before."
                    pct < 0L -> " — ${-pct}% less than the day before."
                    else -> " — the same as the day before."
                }
            } else {
                "$withTotal."
            }
        }
        y.baseW?.let { text += " Always-on: $it W." }
        notifyAlert(SUMMARY_NOTIF_ID, INFO_CHANNEL_ID, "Yesterday's energy", text, Color.rgb(0xE8, 0x47, 0x8B))
    }

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Keep the CPU awake for a poll while the screen is off. The timeout backstops the release:
     * if a poll never reaches it, the lock still expires.
     */
    private fun acquireWakeLock() {
        // A lock that is already held is reused. Its 60 s timeout is not extended.
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelvoVio:poll")
            .apply { acquire(60_000L) }
    }

    private fun releaseWakeLock() {
        // The lock may already have expired on its timeout. The isHeld check and runCatching keep
        // release from throwing.
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
    }

    /** The background alarm's broadcast, picked up by [screenReceiver]. */
    private fun bgPendingIntent(): PendingIntent = PendingIntent.getBroadcast(
        this, 3, Intent(ACTION_BG_POLL).setPackage(packageName),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /** Arm the background alarm: the user's interval, but no sooner than [BG_INTERVAL_MS]. */
    private fun scheduleBackground() {
        if (!prefs.running) return
        val am = getSystemService(AlarmManager::class.java)
        // For example, a 60 s interval gives 5 minutes and a 600 s interval gives 10 minutes.
        val delay = BG_INTERVAL_MS.coerceAtLeast(prefs.intervalSeconds * 1000)
        // setAndAllowWhileIdle can fire in Doze but is inexact. Elapsed realtime is unaffected by
        // wall-clock changes.
        am.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + delay,
            bgPendingIntent()
        )
    }

    private fun cancelBackground() {
        getSystemService(AlarmManager::class.java).cancel(bgPendingIntent())
    }

    private fun createChannel() {
        // IMPORTANCE_LOW: the live number updates often and must never chime at you.
        val nm = getSystemService(NotificationManager::class.java)
        val live = NotificationChannel(
            CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.channel_description)
            setShowBadge(false)
        }
        val alerts = NotificationChannel(
            GAS_CHANNEL_ID, getString(R.string.gas_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = getString(R.string.gas_channel_description) }
        val info = NotificationChannel(
            INFO_CHANNEL_ID, getString(R.string.info_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = getString(R.string.info_channel_description) }
        // IMPORTANCE_DEFAULT (not LOW like [live]) so the warning still shows in the shade,
        // forced silent so reposts of a live warning make no sound.
        val warnings = NotificationChannel(
            WARN_QUIET_CHANNEL_ID, getString(R.string.quiet_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = getString(R.string.quiet_channel_description)
            setSound(null, null)
            enableVibration(false)
        }
        // Once a channel exists, the system ignores later changes to its importance and sound.
        // Only its name and description update.
        nm.createNotificationChannels(listOf(live, alerts, info, warnings))
    }

    private fun buildNotification(): Notification {
        val r = last
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val refresh = PendingIntent.getService(
            this, 1, Intent(this, LiveService::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_IMMUTABLE
        )
        val stop = PendingIntent.getService(
            this, 2, Intent(this, LiveService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )

        val title = r?.demandWatts?.let { formatWatts(it) }
            ?: if (lastError != null) "Octopus Live" else "Connecting…"

        val text = buildString {
            if (r != null) {
                append("Today %.2f kWh".format(java.util.Locale.UK, r.todayKwh))
                ins?.elecCostToday?.let {
                    append(" · £%.2f".format(java.util.Locale.UK, it))
                }
                r.gasTodayKwh?.let {
                    append("  ·  Gas %.2f kWh".format(java.util.Locale.UK, it))
                }
                // A gas run is in progress.
                if (r.gasTodayKwh != null && r.gasRunMinutes > 0) append(" (on)")
            }
            if (lastError != null) {
                if (isNotEmpty()) append("  ·  ")
                append("Couldn't update: ").append(lastError)
            }
            if (isEmpty()) append("Waiting for first reading")
        }

        val b = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setGroup(GROUP_LIVE)
            .setSortKey("0") // the live item heads its group
            .setSubText(r?.let { "Meter ${it.readAt}" })
            .setCategory(Notification.CATEGORY_STATUS)
            .setContentIntent(open)
            .setColor(levelColor(r?.demandWatts))
            .addAction(Notification.Action.Builder(null, "Refresh", refresh).build())
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())

        if (Build.VERSION.SDK_INT >= 31) {
            // From API 31 the system may delay showing a foreground notification. This flag shows
            // it at once.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }

        val demand = r?.demandWatts
        if (demand != null) {
            b.setSmallIcon(statusBarIcon(demand))
        } else {
            b.setSmallIcon(R.drawable.ic_bolt)
        }
        return b.build()
    }

    /**
     * The status bar icon: the live figure over its unit, drawn as white text on a bitmap, so
     * wattage is glanceable without pulling the shade down.
     */
    private fun statusBarIcon(watts: Int): android.graphics.drawable.Icon {
        val size = 96
        val bmp = android.graphics.Bitmap.createBitmap(
            size, size, android.graphics.Bitmap.Config.ARGB_8888
        )
        val canvas = android.graphics.Canvas(bmp)
        // 950 shows as "950" W, 3420 as "3.4" kW, and 12400 as "12" kW.
        val (num, unit) = if (watts >= 1000) {
            val kw = watts / 1000.0
            (if (kw >= 10) "%.0f".format(java.util.Locale.UK, kw)
            else "%.1f".format(java.util.Locale.UK, kw)) to "kW"
        } else watts.toString() to "W"
        // This gives 0.96 px per side, so the figure may be up to about 94 px wide.
        val pad = size * 0.01f // keep clear of the edges
        val paint = android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG
        ).apply {
            color = android.graphics.Color.WHITE
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
            textAlign = android.graphics.Paint.Align.CENTER
        }
        paint.textSize = 64f
        val maxW = size - 2 * pad
        val w = paint.measureText(num)
        if (w > maxW) paint.textSize *= maxW / w // a long figure is shrunk to fit the width
        // The baselines 60 and 94 stack the figure above the unit inside the 96 px square.
        canvas.drawText(num, size / 2f, 60f, paint)
        paint.textSize = 34f
        canvas.drawText(unit, size / 2f, 94f, paint)
        return android.graphics.drawable.Icon.createWithBitmap(bmp)
    }

    /** What the shared status line records: the same glance, as text. */
    private fun summaryText(): String {
        val r = last
        return buildString {
            if (r != null) {
                append(r.demandWatts?.let { formatWatts(it) } ?: "-- W")
                append("\nToday: %.2f kWh".format(java.util.Locale.UK, r.todayKwh))
                ins?.elecCostToday?.let { append(" · £%.2f".format(java.util.Locale.UK, it)) }
                r.gasTodayKwh?.let { g ->
                    append("\nGas today: %.2f kWh".format(java.util.Locale.UK, g))
                    ins?.gasCostToday?.let { append(" · £%.2f".format(java.util.Locale.UK, it)) }
                    r.gasReadAt?.let { append(" (to ").append(it).append(")") }
                    r.gasKw?.let { append("\nGas rate: %.1f kW (last half-hour)".format(java.util.Locale.UK, it)) }
                }
                append("\nMeter reading at ").append(r.readAt)
                if (r.viaServer) append("  ·  via relay")
                ins?.let { i ->
                    i.priceNow?.let { p ->
                        append("\nPrice now: %.1fp/kWh".format(java.util.Locale.UK, p))
                        val next = i.priceNext
                        val at = i.priceNextAt
                        if (next != null && at != null) {
                            append(" (%.1fp from %s)".format(
                                java.util.Locale.UK, next, Insights.formatTime(at)
                            ))
                        }
                    }
                    i.baseW?.let { append("\nAlways-on today: $it W") }
                }
            }
            if (lastError != null) {
                if (isNotEmpty()) append("\n")
                append("Problem: ").append(lastError)
            }
            if (r?.gasTodayKwh != null && r.gasRunMinutes >= 30) {
                append("\nGas on for ${r.gasRunMinutes} min")
            }
            if (!screenOn) append("\n(screen off: updating every few minutes)")
        }
    }

}
