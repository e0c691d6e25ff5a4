package uk.telvovio

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Semicircular power gauge: green / amber / red bands along a 180° arc,
 * labelled ticks in kW, an animated needle and a hub coloured by the
 * current level. The scale grows in steps of BASE_W to fit the reading.
 */
class ArcGaugeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val dp = resources.displayMetrics.density

    // Dark theme detected from the configuration's night mode.
    private val night: Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    private val green = context.getColor(R.color.elec_low)
    private val amber = context.getColor(R.color.elec_mid)
    private val red = context.getColor(R.color.elec_high)

    // Colour the red band blends towards above BASE_W.
    private val darkRed = context.getColor(R.color.elec_very_high)
    private val ink = context.getColor(R.color.text_primary)
    private val card = context.getColor(R.color.card_surface)

    private val band = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 7f * dp; strokeCap = Paint.Cap.BUTT
    }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.text_muted)
        // scaledDensity follows the user's font-size setting, unlike dp.
        textSize = 10f * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }
    private val needle = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = ink }
    private val hub = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    // Radial wash in the level colour, drawn at night only.
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()

    /** Reused so drawing the needle never allocates a Path. */
    private val needlePath = Path()
    private var watts: Int? = null
    private var animator: ValueAnimator? = null

    // Needle position as a fraction 0..1 of the current scale (-1 = no reading).
    private var shown = -1f

    // Watts the arc spans end to end — a multiple of BASE_W (see scaleFor).
    private var fullW = BASE_W

    /** Latest reading (null = no data). */
    fun setWatts(watts: Int?) {
        if (watts != this.watts) invalidate()
        this.watts = watts

        // Refit the scale to the reading; null keeps the current scale.
        val newFullW = if (watts != null) scaleFor(watts, fullW) else fullW
        if (newFullW != fullW) {
            animator?.cancel()
            // Keep the needle at the same absolute wattage on the new scale.
            if (shown >= 0f) shown = shown * fullW / newFullW
            fullW = newFullW
            invalidate()
        }

        // Int over Float gives a fraction: 3000 W on a 4000 W scale is 0.75. Negative readings pin
        // to 0 and null becomes -1.
        val target = watts?.let { (it / fullW).coerceIn(0f, 1f) } ?: -1f
        if (target == shown) return
        animator?.cancel()
        // Jumps without animating when clearing, on the first reading, or before layout, when
        // there is no drawn position to animate from.
        if (target < 0f || shown < 0f || !isLaidOut) {
            shown = target
            invalidate()
        } else {
            animator = ValueAnimator.ofFloat(shown, target).apply {
                duration = 650
                interpolator = DecelerateInterpolator(1.6f)
                addUpdateListener {
                    shown = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Fixed size from the 280×162 viewBox units scaled by dp; the measure specs are ignored.
        setMeasuredDimension((W * dp).toInt(), (H * dp).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val cx = CX * dp
        val cy = CY * dp
        val r = RADIUS * dp

        val demand = watts
        val fracNow = shown

        // Glow behind the hollow of the arc, night only.
        if (demand != null && shown >= 0f && night) {
            val glowColour = levelColour(demand)
            glow.shader = RadialGradient(
                cx, cy - r * 0.5f, r * 0.78f,
                intArrayOf(
                    Color.argb(90, Color.red(glowColour), Color.green(glowColour), Color.blue(glowColour)),
                    Color.argb(30, Color.red(glowColour), Color.green(glowColour), Color.blue(glowColour)),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(cx, cy - r * 0.5f, r * 0.78f, glow)
        }

        oval.set(cx - r, cy - r, cx + r, cy + r)

        // Band boundaries in degrees: GREEN_W and AMBER_W on the current scale.
        val greenArc = 90000f / fullW
        val amberArc = 360000f / fullW
        arc(canvas, 0f, greenArc - 1.5f, green)
        arc(canvas, greenArc + 1.5f, amberArc - 1.5f, amber)
        if (fullW > BASE_W) {
            // Red up to BASE_W, then blending into dark red towards the end of the arc.
            val redArc = 180f
            // Sweep positions start at 3 o'clock and run clockwise, so the arc covers 0.5..1. On
            // an 8000 W scale red holds up to (180 + 90) / 360 = 0.75, which is 4000 W.
            band.shader = SweepGradient(
                cx, cy,
                intArrayOf(red, red, darkRed, darkRed),
                floatArrayOf(0f, (180f + redArc * BASE_W / fullW) / 360f, 0.995f, 1f),
            )
            arc(canvas, amberArc + 1.5f, 180f, red)
            // A shader overrides the paint colour, so it is cleared before any later band is
            // drawn.
            band.shader = null
        } else {
            arc(canvas, amberArc + 1.5f, 180f, red)
        }

        // Ticks: majors (labelled in kW) on even steps, minors between.
        for (i in 0..TICKS) {
            // Nine ticks in eighths; majors fall on f = 0, 0.25 … 1, so a 12000 W scale reads 0,
            // 3, 6, 9, 12.
            val f = i / TICKS.toFloat()
            val major = i % 2 == 0
            // f = 0 points left (π) and f = 1 right; y is subtracted because screen y grows
            // downward.
            val a = (1f - f) * Math.PI
            val ca = cos(a).toFloat()
            val sa = sin(a).toFloat()
            val r0 = r - (if (major) 20f else 15f) * dp
            val r1 = r - 9f * dp
            // Setting the colour also sets alpha, so alpha must be assigned after it.
            tick.color = label.color
            tick.strokeWidth = (if (major) 2f else 1.3f) * dp
            tick.alpha = if (major) 255 else 150
            canvas.drawLine(
                cx + r0 * ca, cy - r0 * sa,
                cx + r1 * ca, cy - r1 * sa, tick
            )
            if (major) {
                val rl = r - 33f * dp
                canvas.drawText(
                    kw(fullW * f),
                    cx + rl * ca,
                    cy - rl * sa + label.textSize * 0.35f,
                    label
                )
            }
        }

        if (fracNow >= 0f) {
            // Tapered needle from a short tail behind the hub to a narrow tip.
            val a = (1f - fracNow) * Math.PI
            val ca = cos(a).toFloat()
            val sa = sin(a).toFloat()
            val tipR = r - 24f * dp
            val tailR = 12f * dp
            val crossR = 2.5f * dp

            // rad runs along the needle, with negative values giving the tail behind the hub; off
            // runs across it.
            fun px(rad: Float, off: Float) = cx + rad * ca + off * sa
            fun py(rad: Float, off: Float) = cy - rad * sa + off * ca
            needlePath.reset()
            needlePath.moveTo(px(-tailR, crossR), py(-tailR, crossR))
            needlePath.lineTo(px(tipR, 1.1f * dp), py(tipR, 1.1f * dp))
            needlePath.lineTo(px(tipR, -1.1f * dp), py(tipR, -1.1f * dp))
            needlePath.lineTo(px(-tailR, -crossR), py(-tailR, -crossR))
            needlePath.close()
            canvas.drawPath(needlePath, needle)
        }

        // Hub: ink ring with a core in the level colour (card colour when no reading).
        hub.color = ink
        canvas.drawCircle(cx, cy, 9f * dp, hub)
        hub.color = demand?.takeIf { shown >= 0f }?.let { levelColour(it) } ?: card
        canvas.drawCircle(cx, cy, 4f * dp, hub)
    }

    private fun arc(canvas: Canvas, from: Float, to: Float, colour: Int) {
        // Skips empty or reversed spans, such as a band the trims have left with no width.
        if (to <= from) return
        band.color = colour
        // Offset by 180° so angle 0 is at 9 o'clock and the sweep goes clockwise over the top.
        canvas.drawArc(oval, 180f + from, to - from, false, band)
    }

    /**
     * On an 8000 W scale 6000 W is halfway from red to dark red. A reading above BASE_W has
     * already moved fullW to at least 8000 in setWatts, so the divisor is positive.
     */
    private fun levelColour(w: Int): Int = when {
        w < GREEN_W -> green
        w < AMBER_W -> amber
        w <= BASE_W -> red
        // Above BASE_W, red blends into dark red across the rest of the current scale.
        else -> blend(red, darkRed, ((w - BASE_W) / (fullW - BASE_W)).coerceIn(0f, 1f))
    }

    private fun blend(a: Int, b: Int, t: Float): Int = Color.rgb(
        (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
        (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
        (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt(),
    )

    private fun kw(w: Float): String {
        val v = w / 1000f
        val n = Math.round(v).toFloat()
        // Whole kW print without a decimal (3000 → "3"), others with one (2500 → "2.5"). Locale.UK
        // keeps the decimal point a dot.
        return if (v == n) String.format(Locale.UK, "%d", Math.round(v))
        else String.format(Locale.UK, "%.1f", v)
    }

    companion object {
        const val W = 280f; const val H = 162f          // viewBox units
        private const val CX = 140f; private const val CY = 140f
        private const val RADIUS = 118f
        private const val TICKS = 8      // tick divisions across the arc

        private const val STEP_W = 4000f
        const val BASE_W = STEP_W

        private const val GREEN_W = 500f
        private const val AMBER_W = 2_000f

        /** The display scale for a reading: the smallest multiple of BASE_W
         *  covering it (at least BASE_W). A larger current scale is kept
         *  while the reading is still above 90% of that smaller fit. */
        fun scaleFor(watts: Int, current: Float = BASE_W): Float {
            val v = watts.toFloat()
            val fit = max(BASE_W, ceil(v / BASE_W) * BASE_W)
            // Hysteresis: on an 8000 W scale a 3700 W reading, above 0.9 × 4000 = 3600, keeps
            // 8000, while 3500 W drops to 4000. Zero and negative readings fit 4000.
            return if (fit < current && v > 0.9f * fit) {
                current
            } else {
                fit
            }
        }
    }
}
