/*
 * Draws a grouped bar chart. setData stores parallel series, colours and group labels and requests
 * a redraw. onDraw splits the full width into one slot per group index and places one bar per
 * series inside each slot. Every bar is scaled against the single largest value across all series,
 * so all series share one axis. When there are no groups or no positive value, only the empty text
 * is drawn, centred.
 */
package uk.telvovio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import java.util.Locale
import kotlin.math.min

class BarChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    /**
     * Each inner list is one series. The group count is the longest inner list, so shorter series
     * just leave gaps.
     */
    private var series: List<List<Double>> = emptyList()
    private var colors: List<Int> = emptyList()
    private var labels: List<String> = emptyList()
    private var unit: String = "kWh"
    /**
     * -1 means no highlight; otherwise bars in every other group draw at alpha 150.
     */
    private var highlightIndex: Int = -1
    private var emptyText: String = "No data yet"
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 10f * density
        color = context.getColor(R.color.text_muted)
    }
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.divider_subtle)
        strokeWidth = 1f * density
    }
    private val rect = RectF()

    fun setData(
        series: List<List<Double>>,
        colors: List<Int>,
        labels: List<String>,
        unit: String = "kWh",
        highlightIndex: Int = -1,
        emptyText: String = "No data yet",
    ) {
        this.series = series
        this.colors = colors
        this.labels = labels
        this.unit = unit
        this.highlightIndex = highlightIndex
        this.emptyText = emptyText
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val groups = series.maxOfOrNull { it.size } ?: 0
        val maxValue = (series.flatten().maxOrNull() ?: 0.0)
        if (groups == 0 || maxValue <= 0.0) {
            text.textAlign = Paint.Align.CENTER
            canvas.drawText(emptyText, width / 2f, height / 2f, text)
            return
        }

        val labelPad = 14f * density
        val top = 14f * density
        val chartBottom = height - labelPad
        val chartHeight = chartBottom - top
        val groupWidth = width / groups.toFloat()
        val inset = groupWidth * 0.18f
        // Each series gets an equal slot of the group width left after the 18% inset. For example,
        // width 300 with 3 groups and 2 series gives groupWidth 100, inset 18, gap 41 and bars
        // 37.72 wide.
        val gap = (groupWidth - inset) / series.size
        val radius = min(gap / 2f, 3f * density)

        canvas.drawLine(0f, chartBottom, width.toFloat(), chartBottom, grid)
        text.textAlign = Paint.Align.LEFT
        canvas.drawText(String.format(Locale.UK, "max %.2f %s", maxValue, unit), 0f, 10f * density, text)

        for (group in 0 until groups) {
            series.forEachIndexed { seriesIndex, values ->
                val value = values.getOrNull(group)
                if (value != null && value > 0.0) {
                    // The 1.5dp floor keeps tiny positive values visible; zero and negative values
                    // are skipped above.
                    val barHeight = (value / maxValue * chartHeight).toFloat().coerceAtLeast(1.5f * density)
                    val left = group * groupWidth + inset / 2f + seriesIndex * gap
                    rect.set(left, chartBottom - barHeight, left + gap * 0.92f, chartBottom)
                    // A missing colour falls back to the first colour, then to grey.
                    bar.color = colors.getOrElse(seriesIndex) { colors.firstOrNull() ?: 0xFF888888.toInt() }
                    bar.alpha = if (highlightIndex >= 0 && group != highlightIndex) 150 else 255
                    canvas.drawRoundRect(rect, radius, radius, bar)
                }
            }

            labels.getOrNull(group)?.takeIf { it.isNotBlank() }?.let { label ->
                text.textAlign = Paint.Align.CENTER
                val halfWidth = text.measureText(label) / 2f
                val centre = group * groupWidth + groupWidth / 2f
                // Clamping keeps an edge label fully inside the view; a label wider than the view
                // stays at its group centre.
                val x = if (width > 2f * halfWidth) {
                    centre.coerceIn(halfWidth, width - halfWidth)
                } else {
                    centre
                }
                canvas.drawText(label, x, height - 2f * density, text)
            }
        }
    }
}
