package uk.telvovio

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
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

    /** Kept as one object, so onPause clears the service's listener only while it is this screen's. */
    private val onSummary: (String) -> Unit = { summary ->
        status.text = summary
        page.setRefreshing(false)
        showLive()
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
        bind(R.id.swGas, prefs.gasAlert) { prefs.gasAlert = it }
        bind(R.id.swHigh, prefs.highAlert) { prefs.highAlert = it }
        bind(R.id.swOffline, prefs.offlineAlert) { prefs.offlineAlert = it }
        bind(R.id.swCheap, prefs.cheapAlert) { prefs.cheapAlert = it }
        bind(R.id.swSummary, prefs.summaryAlert) { prefs.summaryAlert = it }
        bind(R.id.swSticky, prefs.stickyWarnings) { prefs.stickyWarnings = it }
        bind(R.id.swWidgetApp, prefs.widgetOpensApp) { prefs.widgetOpensApp = it }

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

        if (Accounts.needsChoice(prefs)) chooseAccount(R.string.account_choose_first)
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
            // Another key may reach other accounts and meters, so what the old one found is
            // dropped, its token too: it would go on reading the old key's account until it expired.
            Accounts.reset(prefs)
            prefs.clearCachedApiState()
            prefs.token = null
        }
        val wasRunning = prefs.running
        prefs.apiKey = key.ifEmpty { null }
        prefs.relayUrl = relay.ifEmpty { null }
        LiveService.start(this)
        swLive.isChecked = true
        toast(if (wasRunning) R.string.saved_restarted else R.string.saved_started)
    }

    /** Asks the service for a poll now; with nowhere to read from there is nothing to wait for. */
    private fun refresh() {
        if (prefs.isConfigured) LiveService.start(this, LiveService.ACTION_REFRESH)
        else page.setRefreshing(false)
    }

    /** Everything on the page that comes from the stored reading, insights, alerts and accounts. */
    private fun showLive() {
        val r = prefs.loadReading()
        arc.setWatts(r?.demandWatts)
        flame.on = r != null && r.gasRunMinutes > 0
        swLive.isChecked = prefs.running

        val days = Insights(this).load()?.history.orEmpty().takeLast(CHART_DAYS)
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

        val current = Accounts.current(prefs)
        account.visibility = if (Accounts.canSwitch(prefs)) View.VISIBLE else View.GONE
        account.text = getString(R.string.account_row, current?.let { Accounts.label(prefs, it) } ?: "")
    }

    private fun chooseAccount(title: Int) {
        val numbers = Accounts.list(prefs).map { it.number }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(numbers.map { Accounts.label(prefs, it) }.toTypedArray()) { _, i ->
                Accounts.switchTo(this, numbers[i])
                refresh()
                showLive()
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

    private fun bind(id: Int, on: Boolean, set: (Boolean) -> Unit) {
        findViewById<Switch>(id).apply {
            isChecked = on
            setOnCheckedChangeListener { _, checked -> set(checked) }
        }
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    companion object {
        /** Days in the recent-days chart. */
        private const val CHART_DAYS = 7
        private val DAY = DateTimeFormatter.ofPattern("EEE", Locale.UK)
        private val WHEN = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.UK)
    }
}
