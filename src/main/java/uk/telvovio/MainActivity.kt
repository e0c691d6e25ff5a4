package uk.telvovio

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The starting screen, one plain page: the key or relay, the live reading (gauge, gas flame and
 * the service's summary), the recent days, the recent alerts, the alert switches, the theme and
 * About. Pulling the page down asks for fresh figures.
 */
class MainActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var page: PullRefreshScrollView
    private lateinit var arc: ArcGaugeView
    private lateinit var flame: GasFlameView
    private lateinit var status: TextView
    private lateinit var chart: BarChartView
    private lateinit var alerts: TextView
    private lateinit var account: TextView
    private lateinit var swLive: Switch
    /** The first-choice dialog, so a poll while it shows doesn't ask again on top of it. */
    private var asking: AlertDialog? = null

    /** Kept as one object, so onPause clears the service's listener only while it is this screen's. */
    private val onSummary: (String) -> Unit = { summary ->
        status.text = summary
        page.setRefreshing(false)
        // The service calls this before its alert checks: read the page once this poll's turn on
        // the main thread ends, so its alerts show at once.
        page.post { showLive() }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // As in AboutActivity: after the base context is set, before any view is built.
        ThemeMode.apply(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)
        page = findViewById(R.id.pageHome)
        arc = findViewById(R.id.homeArc)
        flame = findViewById(R.id.homeGasFlame)
        status = findViewById(R.id.liveStatus)
        chart = findViewById(R.id.chartWeek)
        alerts = findViewById(R.id.alertsRecent)
        account = findViewById(R.id.homeAccount)
        swLive = findViewById(R.id.swLive)

        findViewById<EditText>(R.id.apiKey).setText(prefs.apiKey)
        findViewById<EditText>(R.id.relayUrl).setText(prefs.relayUrl)
        findViewById<View>(R.id.save).setOnClickListener { save() }

        page.onRefresh = {
            Insights(this).forceNext()
            refresh()
        }

        account.setOnClickListener { chooseAccount(R.string.account_choose) }
        account.setOnLongClickListener {
            Accounts.current(prefs)?.let { rename(it) }
            true
        }

        // A click, not a checked-change listener, so showing the service's state starts nothing.
        swLive.setOnClickListener {
            when {
                !swLive.isChecked -> LiveService.start(this, LiveService.ACTION_STOP)
                prefs.isConfigured -> LiveService.start(this)
                else -> {
                    swLive.isChecked = false
                    toast(R.string.key_required)
                }
            }
        }
        bind(R.id.swGas, prefs.gasAlert, R.id.gasOptions) { prefs.gasAlert = it }
        bind(R.id.swHigh, prefs.highAlert, R.id.highOptions) { prefs.highAlert = it }
        bind(R.id.swOffline, prefs.offlineAlert) { prefs.offlineAlert = it }
        bind(R.id.swCheap, prefs.cheapAlert, R.id.cheapOptions) { prefs.cheapAlert = it }
        bind(R.id.swSummary, prefs.summaryAlert, R.id.summaryOptions) { prefs.summaryAlert = it }
        bind(R.id.swSticky, prefs.stickyWarnings) { prefs.stickyWarnings = it }
        bind(R.id.swWidgetApp, prefs.widgetOpensApp) { prefs.widgetOpensApp = it }

        // The service reads each of these at its next poll, so a change needs no restart.
        step(R.id.gasRunMinus, R.id.gasRunValue, R.id.gasRunPlus, GAS_MINUTES,
            { prefs.gasAlertMinutes.toDouble() }, { prefs.gasAlertMinutes = it.toInt() }) { getString(R.string.minutes, it.toInt()) }
        step(R.id.highKwMinus, R.id.highKwValue, R.id.highKwPlus, HIGH_KW,
            { prefs.highKw.toDouble() }, { prefs.highKw = it.toFloat() }) { getString(R.string.kw_for, LiveService.trimKw(it.toFloat())) }
        step(R.id.highMinMinus, R.id.highMinValue, R.id.highMinPlus, HIGH_MINUTES,
            { prefs.highMinutes.toDouble() }, { prefs.highMinutes = it.toInt() }) { getString(R.string.minutes, it.toInt()) }
        step(R.id.cheapMinus, R.id.cheapValue, R.id.cheapPlus, CHEAP_PENCE,
            { prefs.cheapPence }, { prefs.cheapPence = it }) { getString(R.string.pence_kwh, it) }
        step(R.id.summaryMinus, R.id.summaryValue, R.id.summaryPlus, SUMMARY_HOUR,
            { prefs.summaryHour.toDouble() }, { prefs.summaryHour = it.toInt() }) { getString(R.string.oclock, it.toInt()) }

        val cadence = findViewById<TextView>(R.id.setCadence)
        cadence.text = seconds(prefs.intervalSeconds)
        findViewById<View>(R.id.setCadenceRow).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.set_cadence)
                .setItems(CADENCES.map { seconds(it) }.toTypedArray()) { _, i ->
                    prefs.intervalSeconds = CADENCES[i]
                    cadence.text = seconds(CADENCES[i])
                }
                .show()
        }

        for ((id, mode) in listOf(R.id.themeDevice to ThemeMode.DEVICE,
            R.id.themeLight to ThemeMode.LIGHT, R.id.themeDark to ThemeMode.DARK)) {
            findViewById<RadioButton>(id).apply {
                isChecked = prefs.theme == mode
                // The override is applied as an activity is made, so a new one shows the choice.
                setOnClickListener {
                    if (prefs.theme != mode) {
                        prefs.theme = mode
                        recreate()
                    }
                }
            }
        }

        findViewById<View>(R.id.rowAbout).setOnClickListener { AboutActivity.start(this) }

        // Shown only in builds with dev tools; the handler is set either way.
        findViewById<View>(R.id.setOpenDev).apply {
            visibility = if (BuildConfig.DEV_TOOLS) View.VISIBLE else View.GONE
            setOnClickListener { devTools() }
        }
    }

    override fun onResume() {
        super.onResume()
        LiveService.listener = onSummary
        status.text = prefs.lastSummary ?: getString(R.string.not_started)
        showLive()
        flame.running = true
    }

    override fun onPause() {
        if (LiveService.listener === onSummary) LiveService.listener = null
        flame.running = false
        super.onPause()
    }

    private fun save() {
        val key = findViewById<EditText>(R.id.apiKey).text.toString().trim()
        val relay = findViewById<EditText>(R.id.relayUrl).text.toString().trim()
        if (key.isEmpty() && relay.isEmpty()) {
            toast(R.string.key_required)
            return
        }
        if (key != prefs.apiKey.orEmpty()) {
            // Another key may reach other accounts and meters, so what the old one found is dropped:
            // its insights, and its token, which would go on reading the old key's account until it expired.
            Insights(this).clear()
            Accounts.reset(prefs)
            prefs.clearCachedApiState()
            prefs.token = null
        }
        val wasRunning = prefs.running
        prefs.apiKey = key.ifEmpty { null }
        prefs.relayUrl = relay.ifEmpty { null }
        // As a pull does: costs and the chart from the corrected key or relay at this poll.
        Insights(this).forceNext()
        LiveService.start(this)
        swLive.isChecked = true
        toast(if (wasRunning) R.string.saved_restarted else R.string.saved_started)
    }

    /**
     * Asks the service for a poll now; with nowhere to read from there is nothing to wait for,
     * but dev mode reads its sample home.
     */
    private fun refresh() {
        if (prefs.isConfigured || prefs.devMode) LiveService.start(this, LiveService.ACTION_REFRESH)
        else page.setRefreshing(false)
    }

    /** Everything on the page that comes from the stored reading, insights, alerts and accounts. */
    private fun showLive() {
        val r = prefs.loadReading()
        arc.setWatts(r?.demandWatts)
        flame.on = r != null && r.gasRunMinutes > 0
        swLive.isChecked = prefs.running

        val ins = Insights(this).load()
        val days = ins?.history.orEmpty().takeLast(CHART_DAYS)
        val series = mutableListOf(days.map { it.elecKwh })
        val colours = mutableListOf(getColor(R.color.elec_low))
        // A home without gas gets full-width electricity bars, not a row of empty gas slots.
        if (days.any { it.gasKwh != null }) {
            series += days.map { it.gasKwh ?: 0.0 }
            colours += getColor(R.color.gas_accent)
        }
        chart.setData(series, colours, days.map { LocalDate.parse(it.date).format(DAY) },
            emptyText = getString(R.string.history_building))

        val log = AlertLog.load(this)
        alerts.text = if (log.isEmpty()) getString(R.string.alerts_none) else log.joinToString("\n") {
            "${Instant.ofEpochMilli(it.at).atZone(ZoneId.systemDefault()).format(WHEN)}  ${it.title}: ${it.text}"
        }

        showMeters(ins)

        val current = Accounts.current(prefs)
        account.visibility = if (Accounts.canSwitch(prefs)) View.VISIBLE else View.GONE
        account.text = getString(R.string.account_row, current?.let { Accounts.label(prefs, it) } ?: "")
        // A poll may find the key's accounts while the screen is open: ask then, once.
        if (Accounts.needsChoice(prefs) && asking?.isShowing != true) chooseAccount(R.string.account_choose_first)
    }

    /** The meters card: each row only when its value is known, and the insights' error if any. */
    private fun showMeters(ins: InsightsData?) {
        val standing = listOfNotNull(
            ins?.elecStanding?.let { "%.2fp/day electricity".format(Locale.UK, it) },
            ins?.gasStanding?.let { "%.2fp/day gas".format(Locale.UK, it) }).joinToString(" · ")
        var any = false
        for ((row, value, text) in listOf(Triple(R.id.setTariffRow, R.id.setTariff, ins?.tariff),
            Triple(R.id.setMpanRow, R.id.setMpan, ins?.mpan), Triple(R.id.setMprnRow, R.id.setMprn, ins?.mprn),
            Triple(R.id.setStandingRow, R.id.setStanding, standing.ifEmpty { null }),
            Triple(R.id.homeError, R.id.homeError, ins?.error))) {
            findViewById<View>(row).visibility = if (text == null) View.GONE else View.VISIBLE
            findViewById<TextView>(value).text = text
            any = any || text != null
        }
        findViewById<View>(R.id.setCardMeters).visibility = if (any) View.VISIBLE else View.GONE
    }

    private fun chooseAccount(title: Int) {
        val numbers = Accounts.list(prefs).map { it.number }
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(numbers.map { Accounts.label(prefs, it) }.toTypedArray()) { _, i ->
                Accounts.switchTo(this, numbers[i])
                refresh()
                showLive()
            }
            .show()
        if (title == R.string.account_choose_first) {
            asking = dialog
            // Leaving without a pick keeps the current account, and the question isn't asked again.
            dialog.setOnCancelListener { Accounts.markChosen(prefs) }
        }
    }

    /** Dev mode on or off, or one sample of an alert, sent through the live service. */
    private fun devTools() {
        val items = listOf(if (prefs.devMode) "Dev mode off" else "Dev mode on") + DEV_ALERTS.map { "Sample alert: $it" }
        AlertDialog.Builder(this)
            .setTitle(R.string.set_dev)
            .setItems(items.toTypedArray()) { _, i ->
                if (i == 0) {
                    prefs.devMode = !prefs.devMode
                    refresh()
                } else {
                    startForegroundService(Intent(this, LiveService::class.java)
                        .setAction(LiveService.ACTION_DEV_ALERT).putExtra("kind", DEV_ALERTS[i - 1]))
                }
            }
            .show()
    }

    private fun rename(number: String) {
        val field = EditText(this).apply {
            setText(Accounts.nickname(prefs, number))
            setHint(R.string.account_nickname_hint)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.account_nickname_title)
            .setView(field)
            .setPositiveButton(R.string.account_nickname_save) { _, _ ->
                Accounts.setNickname(prefs, number, field.text.toString())
                showLive()
            }
            .setNegativeButton(R.string.account_nickname_skip, null)
            .show()
    }

    /** A switch bound to its setting; its [options], if any, show while it is on. */
    private fun bind(id: Int, on: Boolean, options: Int = 0, set: (Boolean) -> Unit) {
        val shown = { checked: Boolean ->
            if (options != 0) findViewById<View>(options).visibility = if (checked) View.VISIBLE else View.GONE
        }
        shown(on)
        findViewById<Switch>(id).apply {
            isChecked = on
            setOnCheckedChangeListener { _, checked -> set(checked); shown(checked) }
        }
    }

    /** A minus/value/plus trio bound to one setting; a step past a bound stops at the bound. */
    private fun step(minus: Int, value: Int, plus: Int, range: Step,
                     get: () -> Double, set: (Double) -> Unit, show: (Double) -> String) {
        val text = findViewById<TextView>(value)
        text.text = show(get())
        for ((id, sign) in listOf(minus to -1, plus to 1)) findViewById<View>(id).setOnClickListener {
            val v = (get() + sign * range.by).coerceIn(range.min, range.max)
            set(v)
            text.text = show(v)
        }
    }

    private fun seconds(s: Long) = if (s < 60) "$s s" else LiveService.duration((s / 60).toInt())

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    /** A setting's bounds and step, in its own unit. */
    private class Step(val min: Double, val max: Double, val by: Double)

    companion object {
        /** Days in the recent-days chart. */
        private const val CHART_DAYS = 7
        private val GAS_MINUTES = Step(30.0, 360.0, 30.0)
        private val HIGH_KW = Step(0.5, 10.0, 0.5)
        private val HIGH_MINUTES = Step(5.0, 120.0, 5.0)
        private val CHEAP_PENCE = Step(0.0, 40.0, 1.0)
        private val SUMMARY_HOUR = Step(0.0, 23.0, 1.0)
        /** The poll intervals offered, in seconds. */
        private val CADENCES = listOf(10L, 30L, 60L, 120L, 300L)
        /** The sample alerts that LiveService.devAlert knows. */
        private val DEV_ALERTS = listOf("gas", "high", "offline", "cheap", "summary")
        private val DAY = DateTimeFormatter.ofPattern("EEE", Locale.UK)
        private val WHEN = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.UK)
    }
}
