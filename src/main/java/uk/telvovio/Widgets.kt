package uk.telvovio

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * Refreshes all home-screen widgets from the most recent [Reading].
 */

object Widgets {

    /** Top of the gas bar, in kW; higher readings fill the bar. */
    private const val GAS_BAR_MAX_KW = 10.0

    private val PROVIDERS: List<Class<out AppWidgetProvider>> = listOf(
        OctopusWidget::class.java,
        DialWidget::class.java,
        EnergyWidget::class.java,
        CostWidget::class.java,
        ChartWidget::class.java,
    )

    /** Re-draw every widget the user has placed on their Home Screen. */
    fun updateAll(context: Context) {
        val app = context.applicationContext
        val manager = AppWidgetManager.getInstance(app)

        val ids = PROVIDERS.mapNotNull { cls ->
            val ids = manager.getAppWidgetIds(ComponentName(app, cls))
            if (ids.isEmpty()) null else cls to ids
        }.toMap()

        // Empty id arrays were already dropped, so this returns exactly when no widget is placed.
        // That skips building a Snapshot, which reads prefs and insights.
        if (ids.values.all { it.isEmpty() }) return

        // Build the snapshot once per pass rather than once per widget.
        Snapshot(app).let { snapshot ->
            for ((cls, widgetIds) in ids) {
                for (id in widgetIds) {
                    manager.updateAppWidget(id, when (cls) {
                        OctopusWidget::class.java -> live(snapshot)
                        DialWidget::class.java -> dial(snapshot)
                        EnergyWidget::class.java -> energy(snapshot)
                        CostWidget::class.java -> cost(snapshot)
                        // The chart alone needs per-widget options, because its bitmap is sized
                        // from each widget's reported dimensions.
                        ChartWidget::class.java -> chart(snapshot, manager.getAppWidgetOptions(id))
                        else -> live(snapshot)
                    })
                }
            }
        }
    }

    /**
     * Called from each provider's onUpdate. Redraws from the cached reading; when
     * that reading is more than ten minutes old and the live service is not
     * running, fetches a fresh one in the background and redraws again.
     */

    fun onUpdate(context: Context, receiver: BroadcastReceiver) {
        val app = context.applicationContext
        updateAll(app)

        val prefs = Prefs(app)
        // A missing reading counts as fetched at 0, so it is always stale and a first fetch is
        // attempted. The threshold is 10 × 60 × 1000 = 600,000 ms.
        val stale = System.currentTimeMillis() - (prefs.loadReading()?.fetchedAt ?: 0L) > 10 * 60 * 1000L

        // No fetch happens while the live service is running or before a key is configured. The
        // cached reading is left as is.
        val mayFetch = !prefs.running && stale && prefs.isConfigured
        if (!mayFetch) return

        // goAsync keeps the broadcast alive after onUpdate returns, so the process is not treated
        // as idle while the background thread fetches. Each path that gets here must reach
        // pending.finish().
        val pending = receiver.goAsync()
        Thread {
            try {
                if (prefs.devMode) {
                    prefs.saveReading(DevData.reading(app))
                } else {
                    prefs.saveReading(OctopusApi(app).fetch())
                }
                // The error is cleared only after a reading has been saved. A failed fetch keeps
                // the older reading and records why.
                prefs.lastError = null
            } catch (e: Exception) {
                prefs.lastError = e.message ?: e.javaClass.simpleName
            }
            // Insights are refreshed whether or not the reading fetch succeeded.
            try {
                if (prefs.devMode) {
                    Insights(app).save(DevData.insights(app))
                } else {
                    Insights(app).refresh()
                }
            } catch (_: Exception) {
                // Insights failures are ignored; the widget keeps what it has.
            }
            Handler(Looper.getMainLooper()).post {
                try {
                    updateAll(app)
                } finally {
                    // Finishing in finally releases the pending broadcast even when the redraw
                    // throws. It runs on the main thread only after the second redraw has been
                    // posted.
                    pending.finish()
                }
            }
        }.start()
    }

    // === Widget 1: live demand ===

    private fun live(s: Snapshot): RemoteViews {
        val ctx = s.context
        val reading = s.reading
        val gasKwh = reading?.gasTodayKwh
        val views = RemoteViews(ctx.packageName, R.layout.widget_live)
        val demandText = reading?.demandWatts?.let { LiveService.formatWatts(it) } ?: "-- W"
        views.setTextViewText(R.id.widgetDemand, demandText)
        textColour(views, ctx, R.id.widgetDemand, levelColour(reading?.demandWatts))

        // The bar fills against the same scale the gauge uses.
        val max = ArcGaugeView.scaleFor(reading?.demandWatts ?: 0).toInt()
        // Demand below zero shows an empty bar and demand above the scale shows a full one.
        views.setProgressBar(R.id.widgetBar, max, (reading?.demandWatts ?: 0).coerceIn(0, max), false)

        val todayText = reading?.let { "%.2f kWh".format(Locale.UK, it.todayKwh) } ?: "-- kWh"
        views.setTextViewText(R.id.widgetToday, todayText)

        views.setTextViewText(R.id.widgetFooter, s.status())

        if (gasKwh != null) {
            views.setViewVisibility(R.id.widgetGas, View.VISIBLE)
            views.setTextViewText(R.id.widgetGas, "Gas %.2f kWh".format(Locale.UK, gasKwh))
            val gasKw = (reading?.gasKw ?: 0.0).coerceIn(0.0, GAS_BAR_MAX_KW)
            views.setViewVisibility(R.id.widgetGasBarRow, View.VISIBLE)
            // Percentage of 10 kW. For example, 2.5 kW fills 25 of 100, and anything above 10 kW
            // stays full.
            views.setProgressBar(R.id.widgetGasBar, 100, (gasKw / GAS_BAR_MAX_KW * 100).toInt(), false)
        } else {
            views.setViewVisibility(R.id.widgetGas, View.GONE)
            views.setViewVisibility(R.id.widgetGasBarRow, View.GONE)
        }

        views.setOnClickPendingIntent(R.id.widgetRoot, s.tap)
        return views
    }

    // === Widget 2: demand dial ===

    private fun dial(s: Snapshot): RemoteViews {
        val views = RemoteViews(s.context.packageName, R.layout.widget_dial)
        views.setImageViewBitmap(R.id.dialImage, dialBitmap(s.context, s.reading?.demandWatts))
        views.setTextViewText(R.id.dialSub, s.perHour())
        views.setOnClickPendingIntent(R.id.widgetRoot, s.tap)
        return views
    }

    /**
     * Renders an [ArcGaugeView] onto a bitmap with the demand figure drawn
     * beneath it. The view lives outside any window, so it is measured and
     * laid out by hand.
     */
    private fun dialBitmap(c: Context, watts: Int?): Bitmap {
        val density = c.resources.displayMetrics.density
        val gauge = ArcGaugeView(c).apply { setWatts(watts) }
        // Outside a window nothing measures or lays out the view, so both are done here before
        // draw.
        gauge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        gauge.layout(0, 0, gauge.measuredWidth, gauge.measuredHeight)

        val bmp = Bitmap.createBitmap(
            gauge.measuredWidth,
            gauge.measuredHeight + (56 * density).toInt(),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bmp)
        gauge.draw(canvas)

        val (number, unit) = splitWatts(watts)
        val bold = Typeface.create("sans-serif", Typeface.BOLD)
        val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = c.getColor(R.color.text_primary)
            textSize = 44f * density
            typeface = bold
        }
        val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = c.getColor(R.color.text_secondary)
            textSize = 18f * density
            typeface = bold
        }

        // With no unit (no reading, "—") there is no gap, so the dash centres on its own.
        val gap = if (unit.isEmpty()) 0f else 4f * density
        val total = numberPaint.measureText(number) + gap + unitPaint.measureText(unit)
        // Centres the combined number, gap and unit width.
        val x = (bmp.width - total) / 2f
        val baseline = bmp.height - 10f * density

        canvas.drawText(number, x, baseline, numberPaint)
        val unitX = x + numberPaint.measureText(number) + gap
        canvas.drawText(unit, unitX, baseline, unitPaint)
        return bmp
    }

    // === Widget 3: electricity + gas side by side ===

    private fun energy(s: Snapshot): RemoteViews {
        val ctx = s.context
        val reading = s.reading
        val views = RemoteViews(ctx.packageName, R.layout.widget_energy)

        // Electricity: the latest demand.
        val (number, unit) = splitWatts(reading?.demandWatts)
        views.setTextViewText(R.id.energyElecValue, number)
        views.setTextViewText(R.id.energyElecUnit, unit)
        textColour(views, ctx, R.id.energyElecValue, levelColour(reading?.demandWatts))
        views.setTextViewText(R.id.energyElecSub, s.perHour())

        if (s.hasGas && reading != null) {
            // Gas is not instantaneous: the figure is an average, so say what it covers.
            val burning = reading.gasRunMinutes > 0
            views.setImageViewResource(R.id.energyRightIcon, R.drawable.ic_flame)
            views.setInt(
                R.id.energyRightIcon,
                "setColorFilter",
                ctx.getColor(if (burning) R.color.gas_accent else R.color.text_muted),
            )
            views.setTextViewText(R.id.energyRightLabel, "GAS")
            views.setTextViewText(R.id.energyRightValue, "%.1f".format(Locale.UK, reading.gasKw ?: 0.0))
            views.setTextViewText(R.id.energyRightUnit, "kW")
            textColour(views, ctx, R.id.energyRightValue, R.color.text_primary)
            views.setTextViewText(
                R.id.energyRightSub,
                when {
                    burning -> "On for ${duration(reading.gasRunMinutes)}"
                    reading.gasReadAt != null -> "Average to ${reading.gasReadAt}"
                    else -> "30-min average"
                },
            )
        } else {
            // No gas meter — put the running electricity total here instead of
            // leaving half the widget blank.
            views.setImageViewResource(R.id.energyRightIcon, R.drawable.ic_bolt)
            views.setInt(R.id.energyRightIcon, "setColorFilter", ctx.getColor(R.color.text_muted))
            views.setTextViewText(R.id.energyRightLabel, "TODAY")
            views.setTextViewText(
                R.id.energyRightValue,
                reading?.let { "%.2f".format(Locale.UK, it.todayKwh) } ?: "—",
            )
            views.setTextViewText(R.id.energyRightUnit, if (reading != null) "kWh" else "")
            textColour(views, ctx, R.id.energyRightValue, R.color.text_primary)
            // Costs are in pounds and money takes pence, hence × 100.
            views.setTextViewText(R.id.energyRightSub, s.today?.elecCostToday?.let { "${money(it * 100)} so far" } ?: "")
        }

        views.setOnClickPendingIntent(R.id.widgetRoot, s.tap)
        return views
    }

    // === Widget 4: what today is costing ===

    private fun cost(s: Snapshot): RemoteViews {
        val ctx = s.context
        val reading = s.reading
        val data = s.today
        val views = RemoteViews(ctx.packageName, R.layout.widget_cost)

        val kwh = reading?.todayKwh ?: data?.todaySlots?.sum()
        // An empty gas slot list gives null rather than 0.0, so the row shows "—" instead of a
        // zero.
        val gasKwh = reading?.gasTodayKwh ?: data?.todayGasSlots?.takeIf { it.isNotEmpty() }?.sum()
        val pounds = data?.elecCostToday
        val gasPounds = data?.gasCostToday

        views.setTextViewText(
            R.id.costTotal,
            when {
                // The total is shown in money once electricity cost is known, with gas cost taken
                // as 0 when missing.
                pounds != null -> money((pounds + (gasPounds ?: 0.0)) * 100)
                kwh != null -> "%.2f kWh".format(Locale.UK, kwh + (gasKwh ?: 0.0))
                else -> "—"
            },
        )
        views.setTextViewText(
            R.id.costElec,
            when {
                pounds != null -> money(pounds * 100)
                kwh != null -> "%.2f kWh".format(Locale.UK, kwh)
                else -> "—"
            },
        )

        // The gas row is shown only when the reading carries gas. Its text is still set so it is
        // current when shown.
        views.setViewVisibility(R.id.costGasRow, if (s.hasGas) View.VISIBLE else View.GONE)
        views.setTextViewText(
            R.id.costGas,
            when {
                gasPounds != null -> money(gasPounds * 100)
                gasKwh != null -> "%.1f kWh".format(Locale.UK, gasKwh)
                else -> "—"
            },
        )

        val prices = s.prices
        val now = prices?.priceNow
        val next = prices?.priceNext
        val nextAt = prices?.priceNextAt
        views.setTextViewText(R.id.costPrice, now?.let { "%.1fp".format(Locale.UK, it) } ?: "—")

        // If the next rate is lower, mark it with an arrow; otherwise just say
        // when it changes.
        val nextText = when {
            next != null && nextAt != null ->
                ctx.getString(R.string.home_next_price, "%.1fp".format(Locale.UK, next), Insights.formatTime(nextAt))
            else -> null
        }
        // True only when both prices are known and the next one is strictly lower.
        val cheaper = now != null && next != null && next < now
        // Without cost access the line asks for the API key instead.
        val line = when {
            !s.canCost -> "Add your API key for costs"
            nextText != null && cheaper -> "↓ $nextText"
            else -> nextText
        }
        views.setViewVisibility(R.id.costNext, if (line != null) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.costNext, line ?: "")
        // Green is used only when the arrow line is actually shown, not the API-key prompt.
        textColour(views, ctx, R.id.costNext, if (cheaper && s.canCost) R.color.elec_low else R.color.text_muted)

        views.setOnClickPendingIntent(R.id.widgetRoot, s.tap)
        return views
    }

    // === Widget 5: today's half-hours ===

    private fun chart(s: Snapshot, options: Bundle): RemoteViews {
        val ctx = s.context
        val views = RemoteViews(ctx.packageName, R.layout.widget_chart)
        val data = s.today
        val slots = data?.todaySlots.orEmpty()
        val reading = s.reading

        // Prefer the meter's running total; fall back to the sum of today's slots.
        val kwh = reading?.todayKwh ?: slots.takeIf { it.isNotEmpty() }?.sum()
        val pounds = data?.elecCostToday
        views.setTextViewText(
            R.id.chartTotal,
            listOfNotNull(kwh?.let { "%.2f kWh".format(Locale.UK, it) }, pounds?.let { money(it * 100) })
                .joinToString(" · ").ifEmpty { "—" },
        )

        // Size the bitmap from the widget's reported size in dp, with defaults
        // when the host reports none.
        val width = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).takeIf { it > 0 } ?: 250) - 28
        val height = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).takeIf { it > 0 } ?: 110) - 92f
        views.setImageViewBitmap(R.id.chartImage, chartBitmap(ctx, slots, width.coerceAtLeast(120), height.coerceIn(28f, 140f)))

        // Index of the largest slot; ties go to the earliest. It is null when there are no slots
        // or every slot is zero, so an all-zero day reads as "No half-hours yet".
        val peak = slots.indices.maxByOrNull { slots[it] }?.takeIf { slots[it] > 0 }
        views.setTextViewText(
            R.id.chartPeak,
            when {
                !s.canCost -> "Add your API key to see half-hours"
                peak == null -> "No half-hours yet today"
                else -> listOfNotNull(
                    ctx.getString(R.string.usage_peak, slotTime(peak), slotTime(peak + 1)),
                    "%.2f kW avg".format(Locale.UK, slots[peak] * 2),
                    data?.todaySlotPence?.getOrNull(peak)?.let(::money),
                ).joinToString(" · ")
            },
        )

        views.setOnClickPendingIntent(R.id.widgetRoot, s.tap)
        return views
    }

    private fun chartBitmap(c: Context, slots: List<Double>, widthDp: Int, chartDp: Float): Bitmap {
        val density = c.resources.displayMetrics.density
        val view = SlotBarsView(c).apply {
            this.chartDp = chartDp
            setSlots(slots)
        }
        view.measure(View.MeasureSpec.makeMeasureSpec((widthDp * density).toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bmp = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        return bmp
    }

    // === Shared formatting ===

    /** One set of facts per update so the widgets can never disagree about the state of the world. */
    private class Snapshot(val context: Context) {
        /**
         * Prefs and insights are read once at construction, so every widget in one pass draws from
         * the same values.
         */
        val prefs = Prefs(context)
        val reading = prefs.loadReading()
        val error = prefs.lastError
        val hasKey = prefs.isConfigured

        /** Whether costs can be shown: costs are available, or dev mode is on. */
        val canCost = prefs.hasCosts || prefs.devMode
        /**
         * Whole minutes, truncated. For example, 119,999 ms gives 1.
         */
        val ageMin = if (reading == null) -1L else (System.currentTimeMillis() - reading.fetchedAt) / 60_000
        private val loaded = Insights(context).load()

        /** Insights from a day that is over are not "today's" and must not show as such. */
        val today = loaded?.takeIf {
            Instant.ofEpochMilli(it.updated)
                .atZone(ZoneId.systemDefault())
                .toLocalDate() == LocalDate.now()
        }
        val prices = loaded

        /** Gas is part of a reading only when the meter has one. */
        val hasGas = reading?.gasTodayKwh != null

        /** Whether the footer should show the status instead of the per-hour cost. */
        val problem: Boolean get() = !hasKey || reading == null || (error != null && ageMin > 5)

        fun status(): String {
            val at = reading?.readAt ?: "--:--"
            return when {
                !hasKey -> "Tap to add your API key"
                // Order matters here. An error outranks "Tap to load" when there is no reading,
                // but with a fresh reading (5 min or less) the error is not shown.
                error != null && (reading == null || ageMin > 5) -> "⚠ $error"
                reading == null -> "Tap to load"
                !prefs.running && ageMin > 30 -> "Meter $at · tap for live"
                prefs.running -> "● Live · meter $at"
                else -> "Meter $at"
            }
        }

        fun perHour(): String {
            val d = reading?.demandWatts
            val p = prices?.priceNow
            return when {
                problem -> status()
                // Watts ÷ 1000 × pence per kWh gives pence per hour. For example, 1500 W at 24p
                // gives 36p.
                d != null && p != null -> "About ${money(d / 1000.0 * p)} an hour"
                else -> "Meter reading at ${reading?.readAt}"
            }
        }

        /** What a tap does: refresh through the live service, or open the app when there is no key or the user prefers it. */
        val tap: PendingIntent = if (hasKey && !prefs.widgetOpensApp) {
            PendingIntent.getForegroundService(
                context, 10,
                Intent(context, LiveService::class.java).setAction(LiveService.ACTION_REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } else {
            PendingIntent.getActivity(context, 11, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    private fun levelColour(watts: Int?): Int = when {
        watts == null -> R.color.text_primary
        // Colour bands: under 500 W is low, under 2000 W is mid, and the rest is high.
        watts < 500 -> R.color.elec_low
        watts < 2000 -> R.color.elec_mid
        else -> R.color.elec_high
    }

    /** Splits a wattage into the figure and its unit, switching to kW from 1000 W. */
    private fun splitWatts(watts: Int?): Pair<String, String> = when {
        watts == null -> "—" to ""
        // The unit switches at 1000 W. For example, 999 gives "999 W" and 1234 gives "1.23 kW".
        watts < 1000 -> watts.toString() to "W"
        else -> "%.2f".format(Locale.UK, watts / 1000.0) to "kW"
    }

    /** Sets a text view's colour from a colour resource. */
    private fun textColour(views: RemoteViews, c: Context, viewId: Int, colourRes: Int) {
        // API 31 added setColorStateList taking a resource, which the host resolves when applying
        // the view. Older hosts get a fixed colour.
        if (Build.VERSION.SDK_INT >= 31) {
            views.setColorStateList(viewId, "setTextColor", colourRes)
        } else {
            views.setTextColor(viewId, c.getColor(colourRes))
        }
    }

    /**
     * Takes pence. Below 100 it shows whole pence (36.4 gives "36p"); otherwise pounds (150 gives
     * "£1.50").
     */
    private fun money(pence: Double): String =
        if (pence < 100) "%.0fp".format(Locale.UK, pence) else "£%.2f".format(Locale.UK, pence / 100)

    /**
     * For example, 45 gives "45 min", 120 gives "2 h" and 125 gives "2 h 5 min".
     */
    private fun duration(min: Int): String = when {
        min < 60 -> "$min min"
        min % 60 == 0 -> "${min / 60} h"
        else -> "${min / 60} h ${min % 60} min"
    }

    /**
     * Slot index to clock time: 0 gives 00:00 and 3 gives 01:30. peak + 1 gives the end time, so
     * slot 47 ends at "24:00".
     */
    private fun slotTime(i: Int): String =
        "%02d:%02d".format(Locale.UK, i / 2, if (i % 2 == 0) 0 else 30)
}
