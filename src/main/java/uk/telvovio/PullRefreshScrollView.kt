package uk.telvovio

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.ScrollView
import kotlin.math.abs

/**
 * A vertical ScrollView with pull-to-refresh. A pull is only armed if the
 * finger goes down at scroll top; a mostly-downward drag past the touch slop
 * is claimed as a pull, otherwise every event is forwarded to the ScrollView
 * untouched. The content is translated under the finger at half rate, and a
 * loader disc with a sweeping arc is drawn in the strip it vacates. Releasing
 * past the trigger distance fires onRefresh.
 */
class PullRefreshScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ScrollView(context, attrs) {

    var onRefresh: (() -> Unit)? = null

    private val dp = resources.displayMetrics.density
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val trigger = 72f * dp      // pull distance that releases a refresh
    private val maxPull = 120f * dp     // furthest the content can be pulled
    private val hold = 56f * dp         // where the content settles while refreshing

    private var pull = 0f               // content displacement (= translationY)
    private var startX = 0f
    private var startY = 0f
    private var armed = false           // down was at scroll top, gesture undecided
    private var pulling = false         // this gesture is our pull
    private var refreshing = false
    private var settle: ValueAnimator? = null

    private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.card_surface)
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * dp
        color = context.getColor(R.color.card_stroke)
    }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * dp
        strokeCap = Paint.Cap.ROUND
        color = context.getColor(R.color.brand_pink)
    }
    private val oval = RectF()

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                pulling = false
                // A pull can start only from the very top, with no refresh running and a listener
                // set. Otherwise the whole gesture goes straight to the ScrollView.
                armed = scrollY == 0 && !refreshing && onRefresh != null
            }
            MotionEvent.ACTION_MOVE -> {
                if (armed && !pulling) {
                    val dy = ev.y - startY
                    // The drag must be over 1.5 times as much down as sideways. scrollY is checked
                    // again because the ScrollView may have scrolled during the slop.
                    if (dy > slop && dy > abs(ev.x - startX) * 1.5f && scrollY == 0) {
                        // Claim the gesture: send the ScrollView a synthetic
                        // CANCEL so it stands down, and reset our anchor so the
                        // damped pull starts from rest.
                        pulling = true
                        startY = ev.y
                        settle?.cancel()
                        MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
                            .also { super.dispatchTouchEvent(it); it.recycle() }
                    } else if (dy < -slop) {
                        armed = false       // scrolling up the page; leave it be
                    }
                }
                if (pulling) {
                    // Half rate: 144dp of finger travel reaches the 72dp trigger, and 240dp
                    // reaches the 120dp cap.
                    setPull(((ev.y - startY) * 0.5f).coerceIn(0f, maxPull))
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pulling) {
                pulling = false
                // A CANCEL never fires a refresh. It only springs the content back.
                if (pull >= trigger && ev.actionMasked == MotionEvent.ACTION_UP) {
                    // refreshing is set before onRefresh runs, so a setRefreshing(false) made
                    // inside the callback still springs back.
                    refreshing = true
                    animateTo(hold)
                    onRefresh?.invoke()
                } else {
                    animateTo(0f)
                }
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /** Call when the refresh completes: springs the content back, stops the spin. */
    fun setRefreshing(on: Boolean) {
        // Repeat calls are ignored. setRefreshing(true) from code also drops the content to hold
        // without a gesture.
        if (on == refreshing) return
        refreshing = on
        animateTo(if (on) hold else 0f)
    }

    private fun setPull(p: Float) {
        pull = p
        // Only the first child moves. A ScrollView holds a single child.
        getChildAt(0)?.translationY = p
        invalidate()        // draw the loader in the strip the content has vacated
    }

    private fun animateTo(target: Float) {
        // Only one animator may drive setPull, or two would fight over pull.
        settle?.cancel()
        settle = ValueAnimator.ofFloat(pull, target).apply {
            duration = 220L
            interpolator = DecelerateInterpolator()
            addUpdateListener { setPull(it.animatedValue as Float) }
            start()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (pull <= 0f) return

        val radius = 17f * dp
        // At 36dp of pull, frac is 0.5: alpha 127, and the arc starts at 0° and sweeps 150°.
        val frac = minOf(pull / trigger, 1f)
        val cx = width / 2f
        // The canvas is in scrolled coordinates, so scrollY keeps the disc over the vacated strip.
        val cy = scrollY + pull / 2f    // centred in the vacated strip

        disc.alpha = (255 * frac).toInt()
        ring.alpha = disc.alpha
        arc.alpha = disc.alpha
        canvas.drawCircle(cx, cy, radius, disc)
        canvas.drawCircle(cx, cy, radius, ring)
        val ds = radius - 6f * dp
        oval.set(cx - ds, cy - ds, cx + ds, cy + ds)
        if (refreshing) {
            // A full turn takes 0.9 s.
            val rev = (System.nanoTime() / 2_500_000L) % 360 // one degree per 2.5 ms
            canvas.drawArc(oval, rev.toFloat(), 270f, false, arc)
            // This redraws every frame while refreshing, until pull returns to 0.
            postInvalidateOnAnimation()
        } else {
            canvas.drawArc(oval, -90f + 180f * frac, 300f * frac, false, arc)
        }
    }
}
