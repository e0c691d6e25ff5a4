package uk.telvovio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * Today's 48 half-hourly slots as per-slot vertical bars, electric or gas,
 * with a time axis below. Pure Canvas; the y-axis auto-scales with a floor
 * so an all-idle day does not render noise as a spike.
 */
class SlotBarsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val dp = resources.displayMetrics.density
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint().apply { color = context.getColor(R.color.divider_subtle); strokeWidth = 1f * dp }
    private val axis = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.text_muted)
        textSize = 10f * resources.displayMetrics.scaledDensity
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val low = context.getColor(R.color.elec_low)   // < 0.5 kW
    private val mid = context.getColor(R.color.elec_mid)   // < 2.0 kW
    private val high = context.getColor(R.color.elec_high) // >= 2.0 kW
    private val future = context.getColor(R.color.divider_subtle) // slots with no data
    private val gasColour = context.getColor(R.color.gas_accent)

    private var kwh: List<Double> = emptyList()   // kWh per half-hour
    private var gas = false

    fun setSlots(slots: List<Double>, gas: Boolean = false) {
        // Lists compare by content, so the same data sent again skips the redraw.
        if (slots == kwh && gas == this.gas) return
        kwh = slots; this.gas = gas; invalidate()
    }

    /** Chart height in dp (the axis strip adds 22); bars share it. */
    var chartDp: Float = 46f
        set(value) { field = value; requestLayout() }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // chart + 3dp lead + 1dp line + 4dp gap + 14dp label block
        setMeasuredDimension(MeasureSpec.getSize(wSpec), ((chartDp + 3f + 1f + 4f + 14f) * dp).toInt())
    }

    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val gap = 2f * dp                 // separation between the 48 bars
        // 48 bars share the width with 47 gaps. At 382px wide and 2px gaps, each bar is 6px.
        val bw = (w - 47 * gap) / 48f
        val h = chartDp * dp
        val scaleMax = if (gas) {           // gas: 2.0 floor, 10% headroom
            // Slot kWh doubled is kW. A 1.5 kWh peak gives 3.0 kW, and 10% headroom makes 3.3.
            // Below 2.0 kW the floor holds.
            Math.max(2.0, (kwh.maxOrNull() ?: 0.0) * 2.0 * 1.1)
        } else Math.max(3.4, (kwh.maxOrNull() ?: 0.0) * 2.0)   // electric: 3.4 floor
        for (i in 0 until 48) {
            val x = i * (bw + gap)
            // Indexes past the list end read null and draw as future stubs. Entries past 48 are
            // ignored.
            val slot = kwh.getOrNull(i)?.times(2)  // kW
            val bh = if (slot == null) {           // placeholder for a slot with no data
                bar.color = future
                h * 0.10f                          // thin stub, reads as "not yet"
            } else {
                bar.color = when {
                    gas -> gasColour
                    slot < 0.5 -> low
                    slot < 2.0 -> mid
                    else -> high
                }
                (h * (slot / scaleMax).toFloat()).coerceIn(h * 0.10f, h)
            }
            rect.set(x, h - bh, x + bw, h)
            canvas.drawRoundRect(rect, 1.5f * dp, 1.5f * dp, bar)
            // drawRoundRect rounds the bottom corners too. This rect squares off the bottom 1.5dp.
            canvas.drawRect(x, h - bh.coerceAtMost(1.5f * dp), x + bw, h, bar) // square base
        }
        val baseY = h + 3f * dp
        canvas.drawLine(0f, baseY, w, baseY, line)

        val ticks = listOf("00:00", "06:00", "12:00", "18:00", "24:00")
        val ty = baseY + 4f * dp - axis.ascent()   // top baseline
        for ((n, label) in ticks.withIndex()) {
            // End ticks anchor inward so the outer labels do not clip at the
            // view edges.
            axis.textAlign = when (n) {
                0 -> Paint.Align.LEFT
                ticks.size - 1 -> Paint.Align.RIGHT
                else -> Paint.Align.CENTER
            }
            // Labels sit at quarter steps: at 0, w/4, w/2, 3w/4 and w.
            canvas.drawText(label, n * w / (ticks.size - 1), ty, axis)
        }
    }
}
