/*
 * Draws a flame icon from a path in a 24-unit square, scaled to fit the view, and, while `on` is
 * set, adds a radial glow and an animated fire texture clipped to the outline. onDraw scales the
 * path, refreshes a small bitmap through renderFire at most every 30 ms, and stretches that bitmap
 * over the flame's box. renderFire fills a pixel array from layered value noise (fbm over noise
 * over hash) plus colour blends, then copies it into the bitmap. While `on` and `running` are both
 * true, each draw schedules the next one, and setting `running` to true starts that loop.
 */
package uk.telvovio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

class GasFlameView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val gas = context.getColor(R.color.gas_accent)
    private val muted = context.getColor(R.color.text_muted)
    private val amber = context.getColor(R.color.elec_mid)
    private val pale = 0xFFFFE08A.toInt()

    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    private val firePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val flame = Path()
    private val scaled = Path()
    private val matrix = Matrix()
    /**
     * Zero point for animation time, shared by the glow flicker and the fire noise.
     */
    private val start = System.nanoTime()

    // Flame rendered onto a small offscreen buffer (48x48px) and scaled up, so
    // the per-pixel work stays cheap. The heat field's rows map bottom->top; a
    // wind-driven lean grows with height so the flame sways near its tip.
    private val gridSize = 48
    private val bitmap = Bitmap.createBitmap(gridSize, gridSize, Bitmap.Config.ARGB_8888)
    private val pixels = IntArray(gridSize * gridSize)
    private val src = Rect(0, 0, gridSize, gridSize)
    private val dst = RectF()
    /**
     * Zero means the fire has never been rendered, so the first draw with `on` set always fills
     * the bitmap.
     */
    private var lastFrame = 0L

    var on = false
        set(v) {
            // This only redraws once; frames keep coming only if `running` is also true when
            // onDraw runs.
            if (field != v) {
                field = v
                invalidate()
            }
        }

    var running = false
        set(v) {
            if (field != v) {
                field = v
                // Only a change to true schedules a frame; setting false needs no call, because
                // onDraw stops requesting frames.
                if (v) postInvalidateOnAnimation()
            }
        }

    init {
        // Path in a 24x24 viewport
        flame.moveTo(12f, 21.5f)
        flame.cubicTo(8f, 21.5f, 5.5f, 18.4f, 5.5f, 14.2f)
        flame.cubicTo(5.5f, 9.6f, 9.8f, 5.8f, 12.2f, 2.2f)
        flame.cubicTo(13f, 5.2f, 13.8f, 6.8f, 13.4f, 8.6f)
        flame.cubicTo(14.8f, 7.5f, 15.6f, 6.1f, 15.8f, 4.8f)
        flame.cubicTo(17.6f, 7.6f, 18.5f, 10.9f, 18.5f, 14.2f)
        flame.cubicTo(18.5f, 18.4f, 16f, 21.5f, 12f, 21.5f)
        flame.close()
    }

    override fun onDraw(canvas: Canvas) {
        // Dividing by 32 makes the 24-unit path fill three quarters of the shorter side, leaving
        // room for the stroke and glow. For a 64x64 view: s = 2, the path spans 48 px, and left =
        // top = 8.
        val s = minOf(width, height) / 32f
        val cx = width / 2f
        val left = cx - 12f * s
        val top = (height - 24f * s) / 2f

        matrix.setScale(s, s)
        matrix.postTranslate(left, top)
        scaled.reset()
        flame.transform(matrix, scaled)

        if (on) {
            val t = ((System.nanoTime() - start) / 1e9).toFloat()
            // While running, flick swings between 0.7 and 1.0, so the glow's centre alpha ga
            // ranges from 71 to 102.
            val flick = if (running) 0.85f + 0.15f * sin(t * 2.4f) else 0.9f
            val ga = (102f * flick).toInt()
            // Glow behind the flame
            glowPaint.shader = RadialGradient(
                cx, top + 14.5f * s, 15f * s,
                intArrayOf(
                    Color.argb(ga, Color.red(gas), Color.green(gas), Color.blue(gas)),
                    Color.argb(ga / 4, Color.red(gas), Color.green(gas), Color.blue(gas)),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(cx, top + 14.5f * s, 15f * s, glowPaint)
            // Recompute the fire at most every 30 ms, animating on wall time so
            // the flame moves at the same pace at any refresh rate.
            val now = System.nanoTime()
            // 30_000_000 ns is 30 ms; the bitmap is reused between refreshes.
            if (now - lastFrame > 30_000_000 || lastFrame == 0L) {
                lastFrame = now
                // Taking seconds modulo 1000 keeps the Float time small, so the sin and noise
                // inputs keep their precision.
                renderFire(((now - start) / 1_000_000_000.0 % 1000.0).toFloat())
            }
            canvas.save()
            // The clip trims the square fire bitmap to the flame shape; save/restore keeps the
            // outline stroke unclipped.
            canvas.clipPath(scaled)
            // The destination matches the path's 24-unit viewport, so each of the 48 bitmap pixels
            // covers half a unit.
            dst.set(left, top, left + 24f * s, top + 24f * s)
            canvas.drawBitmap(bitmap, src, dst, firePaint)
            canvas.restore()
        }

        // When on, the stroke is shaded from amber at the base (y 21.5) to gas at the tip (y 2.2),
        // and the null result leaves outline.color untouched.
        val outlineColor = if (on) {
            outline.shader = LinearGradient(
                0f, top + 21.5f * s, 0f, top + 2.2f * s, amber, gas, Shader.TileMode.CLAMP
            )
            null
        } else {
            outline.shader = null
            muted
        }
        outlineColor?.let { outline.color = it }
        outline.strokeWidth = 1.6f * s
        canvas.drawPath(scaled, outline)

        if (on && running) postInvalidateOnAnimation()
    }

    // Shape a normalized heat field from noise and write it as ARGB gas colour
    // into the buffer. `level` is compared against a threshold only 0.08 wide
    // so the flame's edge stays soft but narrow.
    private fun renderFire(t: Float) {
        val wind = sin(t * 2.1f) * 0.05f + sin(t * 5.3f) * 0.03f
        val gust = sin(t * 7.7f) * 0.04f
        for (j in 0 until gridSize) {
            // Row 0 is the top of the bitmap, where h is about 0.99; the last row gives about
            // 0.01.
            val h = 1f - (j + 0.5f) / gridSize
            // the bottom 10% is fully at the base; height ramps up beyond it
            val stem = ((h - 0.1f) / 0.8f).coerceIn(0f, 1f)   // 0 at base, 1 by 90% up
            for (i in 0 until gridSize) {
                val fx = (i + 0.5f) / gridSize - 0.5f
                val lean = fx + wind * stem
                // This is the flame's half-width profile; where |lean| ≥ about 0.435, only gust
                // remains.
                val width = (1f - (abs(lean) * 2.3f).coerceAtMost(1f).pow(1.6f)) * 0.66f + gust
                val n = fbm(lean * 7f, stem * 2.2f - t * 2.2f) * 0.6f +
                    fbm(lean * 14f + 5f, stem * 4.5f - t * 3.6f) * 0.4f
                // Noise erodes the rim more strongly the higher up it is
                val lick = (n - 0.45f) * (stem * 1.6f + 0.35f)
                // The width floor of 0.05 keeps the divisor positive when gust shrinks width.
                // Example: centre column at stem 0.5, width 0.66, lick 0 gives level ≈ 0.24.
                val level = 1f - stem / kotlin.math.max(width, 0.05f) - lick
                // Alpha rises from 0 at level 0 to full at level 0.08, so level 0.24 is fully
                // opaque.
                val alpha = ((level / 0.08f).coerceIn(0f, 1f))
                val idx = j * gridSize + i
                if (alpha <= 0f) {
                    pixels[idx] = 0
                    continue
                }
                // Gas self-illuminates: show the full hue range from the base up
                val c1 = blend(gas, amber, ((level - 0.12f) / 0.25f).coerceIn(0f, 1f))
                val c = blend(c1, pale, ((level - 0.42f) / 0.25f).coerceIn(0f, 1f))
                // The alpha byte replaces blend's empty top byte.
                pixels[idx] = (alpha * 255).toInt() shl 24 or (c and 0xFFFFFF)
            }
        }
        bitmap.setPixels(pixels, 0, gridSize, 0, 0, gridSize, gridSize)
    }

    /**
     * Sums four octaves whose amplitude halves (0.5 down to 0.0625) while frequency grows ×2.03,
     * so the result stays below 0.9375.
     */
    private fun fbm(x0: Float, y0: Float): Float {
        var s = 0f; var a = 0.5f; var x = x0; var y = y0
        repeat(4) {
            s += noise(x, y) * a
            val nx = x * 2.03f + 1.7f
            y = y * 2.03f + 9.2f
            x = nx
            a *= 0.5f
        }
        return s
    }

    /**
     * Value noise: the four lattice corners are interpolated bilinearly with smoothstep-faded
     * fractions, so the result stays within [0, 1].
     */
    private fun noise(x: Float, y: Float): Float {
        val ix = floor(x); val iy = floor(y)
        var fx = x - ix; var fy = y - iy
        fx = fx * fx * (3f - 2f * fx); fy = fy * fy * (3f - 2f * fy)
        val a = hash(ix.toInt(), iy.toInt())
        val b = hash(ix.toInt() + 1, iy.toInt())
        val c = hash(ix.toInt(), iy.toInt() + 1)
        val d = hash(ix.toInt() + 1, iy.toInt() + 1)
        return a + (b - a) * fx + (c + (d - c) * fx - (a + (b - a) * fx)) * fy
    }

    private fun hash(x: Int, y: Int): Float {
        var h = x * 374761393 + y * 668265263
        h = (h xor (h ushr 13)) * 1274126177
        // Int multiplication wraps on overflow; the low 24 bits divided by 16777215 give a value
        // in [0, 1].
        return ((h xor (h ushr 16)) and 0xFFFFFF) / 16777215f
    }

    /**
     * Interpolates each RGB channel linearly (k 0 gives c1, k 1 gives c2) and returns no alpha.
     */
    private fun blend(c1: Int, c2: Int, k: Float): Int {
        val r = ((c1 shr 16 and 0xFF) + ((c2 shr 16 and 0xFF) - (c1 shr 16 and 0xFF)) * k).toInt()
        val g = ((c1 shr 8 and 0xFF) + ((c2 shr 8 and 0xFF) - (c1 shr 8 and 0xFF)) * k).toInt()
        val b = ((c1 and 0xFF) + ((c2 and 0xFF) - (c1 and 0xFF)) * k).toInt()
        return (r shl 16) or (g shl 8) or b
    }
}
