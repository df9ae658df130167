/*
 * A horizontal swipe control that turns a finger drag into a whole number of minutes and draws
 * moving stripes as feedback. The position in pixels is always offset plus the live drag touchX
 * minus touchStartX, and the edge checks compare that sum with minOffset and maxOffset.
 * updateMinutes turns the position into snapped minutes and vibrates on each change. While
 * dragging or flicking, the listener gets onTimeChanged. Once a flick or an edge release settles,
 * or a drag turns vertical, the drag is folded into offset and onTimeSelected fires. A looping
 * hand-and-arrow hint animation runs while the view is enabled.
 */
package se.tortenix.smspark.view.timepicker

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Vibrator
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import java.util.ArrayList

import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.util.AppUtils
import se.tortenix.smspark.util.preferences.SharedAppPreferences

class TimeSwipeView : RelativeLayout, KoinComponent {

    /**
     * onTimeChanged fires on every move event and every flick frame; onTimeSelected fires when a
     * flick ends, a release past an edge settles, or a drag turns mostly vertical.
     */
    interface TimeSwipeListener {
        fun onTimeSelected(minutes: Int)
        fun onTimeChanged(minutes: Int)
    }

    /**
     * Minutes are reported in steps of this size; half of it (5) is the truncation unit in
     * updateMinutes.
     */
    private val minuteStep = 10

    private val analyticsLazy: Lazy<AnalyticsManager> = inject()

    private val analyticsManager: AnalyticsManager
        get() = analyticsLazy.value

    /**
     * Built once on first use and reused, so enabling the view again restarts the same set.
     */
    private var idleAnimatorSet: AnimatorSet? = null
    private var touchStartX: Float = 0f
    private var touchX: Float = 0f
    private var touchStartY: Float = 0f
    private var hasMoved: Boolean = false
    /**
     * Committed position in pixels; adding touchX minus touchStartX gives the live position that
     * every edge check, minutes value and stripe layout uses.
     */
    private var offset: Float = 0f

    private val pixelConverter: Scaler
    /**
     * Pixel bounds of the live position, computed from MAX_TIME_IN_MINUTES through pixelConverter;
     * minOffset is always the negative of maxOffset.
     */
    private var maxOffset: Float
    private var minOffset: Float
    private val interpolator = LinearInterpolator()
    private var listener: TimeSwipeListener? = null
    /**
     * The running flick or offset animation; a new touch cancels it before reading coordinates.
     */
    private var animator: ValueAnimator? = null

    /**
     * Obtained once for the view's lifetime and cleared on each ACTION_DOWN.
     */
    private val velocityTracker = VelocityTracker.obtain()
    /**
     * Last reported minutes; a change triggers the vibration tick.
     */
    private var lastMinutes = 0
    private var tallStripes: List<View> = emptyList()
    private var shortStripes: List<View> = emptyList()
    /**
     * Time of the last fast swipe, used by consumeVelocity to detect rapid repeats within 500 ms.
     */
    private var lastSwipeTime: Long = 0
    private var lastVibrateTime: Long = 0
    private var timeMinutes: Int = 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        // The layout must be inflated before startIdleAnimation, which looks up the hand and arrow
        // views.
        LayoutInflater.from(context).inflate(R.layout.time_swipe_view, this)
        pixelConverter = Scaler(TIME_RANGE_IN_MINUTES / AppUtils.dpToPixels(context, 1f))
        maxOffset = pixelConverter.toValue(MAX_TIME_IN_MINUTES)
        minOffset = -maxOffset
        offset = 0f

        startIdleAnimation()
    }

    /**
     * Past 50 pixels to the right only the right arrow is faded in, past 50 to the left only the
     * left one; near zero both are. The fade waits ARROW_FADE_DELAY (400 ms).
     */
    private fun fadeHints(alpha: Float) {
        val rightArrowAlpha: Float
        val leftArrowAlpha: Float
        if (offset > FREE_DRAG_RANGE) {
            rightArrowAlpha = alpha
            leftArrowAlpha = 0f
        } else if (offset < -FREE_DRAG_RANGE) {
            rightArrowAlpha = 0f
            leftArrowAlpha = alpha
        } else {
            rightArrowAlpha = alpha
            leftArrowAlpha = alpha
        }

        findViewById<ImageView>(ResourceIds.swipingHandImage).animate().setStartDelay(ARROW_FADE_DELAY).alpha(alpha)
        findViewById<ImageView>(ResourceIds.rightArrow).animate().setStartDelay(ARROW_FADE_DELAY).alpha(rightArrowAlpha)
        findViewById<ImageView>(ResourceIds.leftArrow).animate().setStartDelay(ARROW_FADE_DELAY).alpha(leftArrowAlpha)
    }

    private fun startIdleAnimation() {
        // Reuses the cached set when there is one, so repeated enables do not stack new animators.
        val set = idleAnimatorSet ?: createIdleAnimatorSet()
        set.start()
    }

    private fun stopIdleAnimation() {
        idleAnimatorSet?.end()
    }

    private fun vibrateOnTick() {
        // lastVibrateTime is updated even when no vibration happens, so ticks that keep arriving
        // less than 100 ms apart stay silent until a pause.
        if (System.currentTimeMillis() > lastVibrateTime + VIBRATE_DELAY) {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(VIBRATION_LENGTH_MS.toLong())
        }
        lastVibrateTime = System.currentTimeMillis()
    }

    private fun disallowParentIntercept() {
        parent?.requestDisallowInterceptTouchEvent(true)
    }

    private fun flickDuration(velocity: Float): Float {
        return BASE_FLICK_DURATION_MS + SWIPE_DURATION_PADDING_FACTOR * Math.abs(velocity)
    }

    private fun updateMinutes(): Int {
        // toPixels drops the sign, so a swipe to the left gives the same minutes as one to the right.
        val rawTimeMinutes = pixelConverter.toPixels(offset + touchX - touchStartX)
        // This truncates to a multiple of 5 rather than rounding: 23 becomes 20.
        val roundedTimeToNearestHalfStep = rawTimeMinutes - rawTimeMinutes % (minuteStep / 2)
        // A result of 5 mod 10 gets snapOffset added. At minute-of-day 863 (14:23) it is +2, so 35
        // becomes 37, and 863 + 37 = 900 lands on a full ten.
        val modulo = roundedTimeToNearestHalfStep % minuteStep
        val roundedEvenTimeMinutes = if (modulo != 0) roundedTimeToNearestHalfStep + snapOffset() else roundedTimeToNearestHalfStep
        // Everything under one step reports as 0. The result is then capped at
        // MAX_TIME_IN_MINUTES.
        val clippedMinutes = if (roundedEvenTimeMinutes < minuteStep) 0 else roundedEvenTimeMinutes
        val coercedTimeMinutes = Math.min(clippedMinutes, MAX_TIME_IN_MINUTES)
        // Ticks are detected against lastMinutes, so repeated frames at the same value do not
        // vibrate.
        if (lastMinutes != coercedTimeMinutes) {
            vibrateOnTick()
            lastMinutes = coercedTimeMinutes
        }
        timeMinutes = coercedTimeMinutes
        return coercedTimeMinutes
    }

    private fun snapOffset(): Int {
        // Returns 5 minus the current minute-of-day mod 10, from -4 to 5; with mod 8 this gives
        // -3, so 35 becomes 32 and the clock sum is again a multiple of 10.
        val minutes = DateTime().minuteOfDay
        val mod = minutes % minuteStep
        return minuteStep / 2 - mod
    }

    private fun consumeVelocity(velocity: Float): Float {
        val now = System.currentTimeMillis()
        var remainingVelocity = velocity
        // The velocity is in pixels per millisecond, so only flicks faster than 2 px/ms count as
        // swipes.
        if (Math.abs(velocity) > 2) {
            // Quick repeated swipes move the offset directly, stopping at zero.
            if (now - lastSwipeTime < 500) {
                var velocityPixels = 1000 * velocity
                // If the jump would carry the position across zero, it is cut to land exactly on
                // zero and no velocity is left for the flick. With position 300 and velocity -0.5,
                // the jump is -500, so it is cut to -300.
                if (offset + touchX - touchStartX > 0 && (-velocityPixels) > offset + touchX - touchStartX
                        || (offset + touchX - touchStartX < 0 && (-velocityPixels) < offset + touchX - touchStartX)) {
                    velocityPixels = -(offset + touchX - touchStartX)
                    remainingVelocity = 0f
                }
                offset += velocityPixels
            }
            lastSwipeTime = now
        }
        return remainingVelocity
    }

    private fun notifySelected() {
        // Minutes are computed from the full position before the drag is folded into offset;
        // afterwards offset already holds the drag.
        listener?.onTimeSelected(updateMinutes())
        offset += touchX - touchStartX
    }

    private fun startFlick(velocity: Float) {
        // Scales the leftover velocity by 0.75. With 2 px/ms this gives 1.5, then 1500 px/s,
        // flickDuration 2000 + 750 = 2750, and an animation time of about 545 ms.
        val velocity = 0.75f * consumeVelocity(velocity)

        val pixelVelocityPerSec = 1000 * velocity

        val swipeDuration = flickDuration(velocity)
        val acceleration = pixelVelocityPerSec / swipeDuration
        var swipeDurationInMillis = Math.abs(acceleration * 1000)

        // Distance of a uniform slowdown: 1500 px/s over 545 ms halved gives about 409 pixels. A
        // velocity of zero gives zero time and length, so the animation ends at once and still
        // selects.
        var swipeLengthPixels = pixelVelocityPerSec * swipeDurationInMillis / 1000 / 2
        var xEnd = touchX + swipeLengthPixels
        // Limits xEnd so that the final position offset + xEnd - touchStartX stays within
        // minOffset and maxOffset.
        xEnd = Math.max(xEnd, touchStartX - offset - maxOffset)
        xEnd = Math.min(xEnd, touchStartX - offset + maxOffset)
        // Keep the flick from crossing zero once clearly past it.
        if (offset + touchX - touchStartX > ZERO_SNAP_RANGE) {
            xEnd = Math.max(touchStartX - offset, xEnd)
        } else if (touchX + offset - touchStartX < -ZERO_SNAP_RANGE) {
            xEnd = Math.min(touchStartX - offset, xEnd)
        }

        // Each frame moves touchX, reports minutes and redraws the stripes from the live position.
        val a = ValueAnimator.ofFloat(touchX, xEnd).apply {
            duration = swipeDurationInMillis.toInt().toLong()
            interpolator = DecelerateInterpolator(1f)
            addUpdateListener { animation ->
                touchX = animation.animatedValue as Float
                listener?.onTimeChanged(updateMinutes())
                setStripeOffset(offset + touchX - touchStartX)
            }
            addListener(
                    object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        // Android's cancel also calls onAnimationEnd, so a touch that interrupts a
                        // flick still commits it through notifySelected.
                        override fun onAnimationEnd(animation: Animator) {
                            notifySelected()
                            fadeHints(INACTIVE_ALPHA)
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                    }
            )
        }
        a.start()
        animator = a
    }

    private fun hideHints() {
        findViewById<ImageView>(ResourceIds.swipingHandImage).animate().setStartDelay(0).alpha(0f)
        findViewById<ImageView>(ResourceIds.rightArrow).animate().setStartDelay(0).alpha(0f)
        findViewById<ImageView>(ResourceIds.leftArrow).animate().setStartDelay(0).alpha(0f)
    }

    private fun setStripeOffset(offset: Float) {
        val stripeGap = measuredHeight * 1.3f
        // With stripeGap 130 and offset -50, this gives (-50 + 130) % 130 = 80, always in the
        // range [0, stripeGap).
        val offsetNormalized = (offset % stripeGap + stripeGap) % stripeGap // ...because modulo of a negative number is not a positive number
        for (i in tallStripes.indices) {
            val stripeStart = i * stripeGap
            // Tall stripes start one gap to the left, so the first one covers the left edge after
            // wrapping. With the 80 above, they sit at -50, 80, 210 and so on.
            positionStripe(tallStripes[i], stripeStart + offsetNormalized - stripeGap)
        }
        for (i in shortStripes.indices) {
            val stripeStart = i * stripeGap
            // Short stripes sit halfway between tall ones, shifted half a gap: 15, 145 and so on.
            positionStripe(shortStripes[i], stripeStart + offsetNormalized - stripeGap / 2)
        }
    }

    private fun notifyDirection(offsetX: Float) {
        // Only drags more than 60 pixels from zero change the stored side.
        if (Math.abs(offsetX) > MIN_OFFSET_FOR_NEW_SWIPE_PREFERENCE) {
            // Save preference to decide which side to put the swiping hand on next time
            SharedAppPreferences.requireInstance().isPreferSwipingRight = offsetX > 0
        }
    }

    /**
     * The view slides between minus and plus HAND_DISTANCE dp for 2500 ms, reversing forever.
     */
    private fun createTranslationAnimator(viewToAnimate: View): ObjectAnimator {
        val worldDistance = AppUtils.dpToPixels(context, HAND_DISTANCE)
        return ObjectAnimator.ofFloat(viewToAnimate, "translationX", -worldDistance, worldDistance).apply {
            duration = TRANSLATION_DURATION
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
        }
    }

    private fun createRotationAnimator(handImage: View, angle: Float): ValueAnimator {
        return ObjectAnimator.ofFloat(handImage, "rotation", -angle, angle).apply {
            duration = TRANSLATION_DURATION
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
        }
    }

    /**
     * Animates touchX itself over 300 ms and draws the stripes at touchX alone, treating it as the
     * whole position while it runs; callers set offset to the target separately.
     */
    private fun animateOffset(from: Float, to: Float) {
        val a = ValueAnimator.ofFloat(
                from,
                to
        ).apply {
            duration = INSTANT_ANIMATION_DURATION.toLong()
            interpolator = DecelerateInterpolator(1f)
            addUpdateListener {
                touchX = it.animatedValue as Float
                setStripeOffset(touchX)
            }
        }
        a.start()
        animator = a
    }

    private fun allowParentIntercept() {
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    // Centers the stripe vertically and places it horizontally at the given offset.
    private fun positionStripe(stripeView: View, offset: Float) {
        val mapScale = measuredWidth.toFloat()
        stripeView.translationY = ((measuredHeight - stripeView.layoutParams.height) / 2).toFloat()
        // With LinearInterpolator the scale multiplies and divides out, so the stripe is simply
        // centred on the offset; another interpolator would bend the spacing.
        stripeView.translationX = mapScale * interpolator.getInterpolation(offset / mapScale) - stripeView.width / 2
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // Set fit number of stripes
        val numberOfStripes = (measuredWidth.toFloat() / measuredHeight / RENDER_SIZE_FACTOR).toInt() + 3
        // The stripe views are rebuilt only when the count changes, not on every layout pass.
        if (numberOfStripes != tallStripes.size) {
            for (stripeView in tallStripes) {
                findViewById<RelativeLayout>(ResourceIds.blueStripe).removeView(stripeView)
            }
            for (stripeView in shortStripes) {
                findViewById<RelativeLayout>(ResourceIds.blueStripe).removeView(stripeView)
            }

            val tallStripes = ArrayList<View>(numberOfStripes)
            for (i in 0 until numberOfStripes) {
                val stripeView = View(context)
                stripeView.setBackgroundResource(R.drawable.vertical_line)
                findViewById<RelativeLayout>(ResourceIds.blueStripe).addView(stripeView)
                // Width and height are set after addView because the container creates the layout
                // params during addView.
                stripeView.layoutParams.width = measuredHeight / TALL_STRIPE_WIDTH_DIVISOR
                stripeView.layoutParams.height = (measuredHeight * TALL_STRIPE_HEIGHT_COEFFICIENT).toInt()
                stripeView.alpha = STRIPE_ALPHA
                tallStripes.add(stripeView)
            }
            this.tallStripes = tallStripes

            val shortStripes = ArrayList<View>(numberOfStripes)
            for (i in 0 until numberOfStripes) {
                val stripeView = View(context)
                stripeView.setBackgroundResource(R.drawable.vertical_line)
                findViewById<RelativeLayout>(ResourceIds.blueStripe).addView(stripeView)
                stripeView.layoutParams.width = measuredHeight / SHORT_STRIPE_WIDTH_DIVISOR
                stripeView.layoutParams.height = (measuredHeight * SHORT_STRIPE_HEIGHT_COEFFICIENT).toInt()
                stripeView.alpha = STRIPE_ALPHA
                shortStripes.add(stripeView)
            }
            this.shortStripes = shortStripes


            // New stripes are added on top, so the shadows are raised again to draw over them.
            findViewById<View>(ResourceIds.shadowLeft).bringToFront()
            findViewById<View>(ResourceIds.shadowRight).bringToFront()
            setStripeOffset(minOffset)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (isEnabled) {
            // On every intercept pass while enabled, the parent is asked not to steal the drag; a
            // mostly vertical drag undoes this later in onTouchEvent.
            disallowParentIntercept()
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }
        // The animator is canceled before touchX is overwritten, so a running flick cannot keep
        // writing it.
        animator?.cancel()
        animator = null

        touchX = event.x
        // The edge checks run on the raw finger position before damping.
        val hitMinScreenEdge = offset + touchX - touchStartX < minOffset
        val hitMaxScreenEdge = offset + touchX - touchStartX > maxOffset


        // Past either end, motion is damped.
        if (hitMinScreenEdge) {
            // Past an edge, only a quarter of the overshoot moves the stripes. With minOffset
            // -1000 and raw position -1100, touchX is rewritten so the position becomes -1025.
            touchX = -offset + touchStartX + minOffset + (offset + touchX - touchStartX - minOffset) * RELAX_FACTOR
        } else if (hitMaxScreenEdge) {
            touchX = -offset + touchStartX + maxOffset + (offset + touchX - touchStartX - maxOffset) * RELAX_FACTOR
        }

        // Runs on every event, including ACTION_DOWN, so the listener value and the vibration tick
        // follow every finger sample.
        val timeMinutes = updateMinutes()

        when {
            event.action == MotionEvent.ACTION_DOWN -> {
                hideHints()
                hasMoved = false

                velocityTracker.clear()
                velocityTracker.addMovement(event)

                touchStartX = event.x
                touchStartY = event.y
            }
            event.action == MotionEvent.ACTION_MOVE -> {
                velocityTracker.addMovement(event)
                listener?.onTimeChanged(timeMinutes)
                notifyDirection(offset + touchX - touchStartX)
                // After the first 10 pixels of combined x and y motion, the direction is decided
                // once; hasMoved stops later checks.
                if (!hasMoved && Math.abs(touchStartX - event.x) + Math.abs(touchStartY - event.y) > UNAMBIGUOUS_SWIPE_OFFSET) {
                    hasMoved = true
                    // Mostly vertical movement: let the parent take over.
                    if (Math.abs(touchStartX - event.x) * 2 < Math.abs(touchStartY - event.y)) {
                        notifySelected()
                        // offset now holds the drag, so it starts again from here.
                        touchStartX = touchX
                        allowParentIntercept()
                    }
                }
            }
            event.action == MotionEvent.ACTION_UP -> {
                if (!hitMinScreenEdge && !hitMaxScreenEdge) {
                    velocityTracker.addMovement(event)
                    // Velocity in pixels per millisecond, capped at 10.
                    velocityTracker.computeCurrentVelocity(1, 10f)
                    startFlick(velocityTracker.xVelocity)
                } else {
                    // Released past either edge, the stripes animate back to that edge. The drag
                    // is zeroed before notifySelected, so offset alone holds the position and
                    // nothing extra is folded in.
                    val offsetTarget = if (hitMinScreenEdge) minOffset else maxOffset
                    // The offset animates from the live position back to the edge it passed.
                    animateOffset(offset + touchX - touchStartX, offsetTarget)
                    touchStartX = 0f
                    touchX = 0f
                    offset = offsetTarget
                    notifySelected()
                    fadeHints(INACTIVE_ALPHA)
                }
            }
        }

        setStripeOffset(offset + touchX - touchStartX)
        return true
    }


    /**
     * Converts minutes to an offset on the side the user last preferred, animates to it and folds
     * the drag into offset. The arrows are then cleared so fadeHints brings back only the ones for
     * that side.
     */
    fun setTimeMinutes(minutes: Int) {
        timeMinutes = minutes
        var offset = pixelConverter.toValue(minutes)
        if (!SharedAppPreferences.requireInstance().isPreferSwipingRight) {
            offset = -offset
        }
        animateOffset(this.offset + touchX - touchStartX, offset)
        this.offset = offset
        touchX = 0f
        touchStartX = 0f
        if (isEnabled) {
            findViewById<ImageView>(ResourceIds.leftArrow).alpha = 0f
            findViewById<ImageView>(ResourceIds.rightArrow).alpha = 0f
            fadeHints(ACTIVE_ALPHA)
        }
    }

    /**
     * Shows or hides the hints and starts or stops the idle loop; super is called last, so
     * isEnabled still holds the old value during these steps.
     */
    override fun setEnabled(enabled: Boolean) {
        if (enabled) {
            findViewById<ImageView>(ResourceIds.swipingHandImage).visibility = View.VISIBLE
            findViewById<ImageView>(ResourceIds.rightArrow).visibility = View.VISIBLE
            findViewById<ImageView>(ResourceIds.leftArrow).visibility = View.VISIBLE
            fadeHints(ACTIVE_ALPHA)
            startIdleAnimation()
        } else {
            findViewById<ImageView>(ResourceIds.swipingHandImage).visibility = View.GONE
            findViewById<ImageView>(ResourceIds.rightArrow).visibility = View.GONE
            findViewById<ImageView>(ResourceIds.leftArrow).visibility = View.GONE
            stopIdleAnimation()
        }
        super.setEnabled(enabled)
    }

    fun setTimeSwipeListener(listener: TimeSwipeListener) {
        this.listener = listener
    }

    private fun createIdleAnimatorSet(): AnimatorSet {
        val set = AnimatorSet()
        val swipingHand = findViewById<ImageView>(ResourceIds.swipingHandImage)

        // The hand both slides and rocks by 5 degrees, while each arrow only slides; all four run
        // together.
        val animatorList = arrayOf<ValueAnimator>(
                createTranslationAnimator(swipingHand),
                createRotationAnimator(findViewById<ImageView>(ResourceIds.swipingHandImage), HAND_ROTATION),
                createTranslationAnimator(findViewById<ImageView>(ResourceIds.rightArrow)),
                createTranslationAnimator(findViewById<ImageView>(ResourceIds.leftArrow))
        ).toList()

        set.playTogether(animatorList)

        idleAnimatorSet = set
        return set
    }

    fun cancelFlick() {
        // end() jumps to the final value and runs onAnimationEnd, so a flick in progress is
        // committed at once.
        if (animator?.isStarted == true && animator?.isRunning == true) {
            animator?.end()
        }
    }

    /**
     * Returns the value last computed by updateMinutes or given to setTimeMinutes.
     */
    fun getTimeMinutes(): Int {
        return timeMinutes
    }

    companion object {

        private val TIME_RANGE_IN_MINUTES = 3f
        private val MAX_TIME_IN_MINUTES = 44640
        /**
         * Pixel distance from zero that decides which arrows fadeHints shows.
         */
        private val FREE_DRAG_RANGE = 50
        /**
         * Once a flick starts more than 30 pixels from zero, it may not cross zero.
         */
        private val ZERO_SNAP_RANGE = 30
        private val MIN_OFFSET_FOR_NEW_SWIPE_PREFERENCE = 60
        private val ARROW_FADE_DELAY: Long = 400
        private val UNAMBIGUOUS_SWIPE_OFFSET = 10

        private val HAND_DISTANCE = 12f
        private val RENDER_SIZE_FACTOR = 1.3f
        private val TALL_STRIPE_HEIGHT_COEFFICIENT = 0.65f
        private val TALL_STRIPE_WIDTH_DIVISOR = 10
        private val SHORT_STRIPE_WIDTH_DIVISOR = 13
        private val SHORT_STRIPE_HEIGHT_COEFFICIENT = 0.5f

        private val TRANSLATION_DURATION: Long = 2500

        private val BASE_FLICK_DURATION_MS = 2000f
        private val SWIPE_DURATION_PADDING_FACTOR = 500

        /**
         * Fraction of a drag past either edge that still moves the position.
         */
        private val RELAX_FACTOR = 0.25f
        /**
         * Minimum quiet gap in milliseconds before another tick may vibrate.
         */
        private val VIBRATE_DELAY = 100
        private val VIBRATION_LENGTH_MS = 25
        private val INSTANT_ANIMATION_DURATION = 300

        private val HAND_ROTATION = 5f
        private val STRIPE_ALPHA = 0.6f

        private val INACTIVE_ALPHA = 0.3f
        private val ACTIVE_ALPHA = 0.6f
    }
}
