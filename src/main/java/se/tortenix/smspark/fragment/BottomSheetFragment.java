/*
 * Slides a sheet over a container by changing its translationY: 0 shows it fully and the sheet's
 * height hides it. onViewCreated finds the views, feeds container touches to a GestureDetector and
 * then calls setupContent so a subclass can fill the content area. Drags move the sheet through
 * GestureListener.onScroll, and a fling or release picks FULL or NONE. animateSheet then works out
 * the target, duration and interpolator. hideSheet sets the container to GONE only after the slide
 * ends, while showSheet makes it visible first. All of this needs the views from onViewCreated to
 * exist.
 */
package se.tortenix.smspark.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import se.tortenix.smspark.R;

public abstract class BottomSheetFragment extends BaseFragment implements View.OnTouchListener, View.OnClickListener {

    protected ViewGroup containerView;
    /**
     * The view that moves; its height is both the hidden offset and the upper clamp while
     * dragging.
     */
    protected View bottomSheetView;
    protected ViewGroup contentContainer;
    protected GestureDetector gestureDetector;
    protected GestureListener gestureListener;

    private View backgroundView;

    /**
     * Computes (x-1)^5 + 1, which starts fast and flattens to zero slope at the end. For example,
     * 0 gives 0, 0.5 gives 0.96875 and 1 gives 1. Used only when a fling speed is passed in.
     */
    protected static class QuinticEaseOutInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float x) {
            x = x - 1.0f;
            return x * x * x * x * x + 1.0f;
        }
    }

    protected enum Visibility {

        FULL, NONE;

        /**
         * Maps each state to its target translationY: FULL to 0 and NONE to the current sheet
         * height. The default branch also yields 0.
         */
        public int heightFor(BottomSheetFragment sheet) {
            switch (this) {
                case FULL:
                default:
                    return 0;
                case NONE:
                    return sheet.bottomSheetView.getHeight();
            }
        }

    }

    /**
     * Turns raw gestures into sheet movement. pendingTranslationY keeps the unclamped drag
     * position from onDown through the following scroll calls.
     */
    protected class GestureListener implements GestureDetector.OnGestureListener {

        public boolean touchActive, released;

        private float pendingTranslationY;

        @Override
        public boolean onDown(MotionEvent e) {
            // The offset is read before the running animation is cancelled, so a drag starts from
            // where the sheet visibly is. Returning true makes onTouch consume the down, so the
            // container keeps getting the move events.
            pendingTranslationY = bottomSheetView.getTranslationY();
            bottomSheetView.animate().cancel();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Returning false makes a plain tap end with a snap in onTouch.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceY is the previous position minus the new one, so a downward drag is negative
            // and subtracting it raises the offset. For example, with an offset of 100 and a 20 px
            // drag down, the offset becomes 120. With height 400, the applied value is clamped to
            // 0..400, but the pending value is not, so an overshoot must be dragged back before
            // the sheet moves again.
            pendingTranslationY -= distanceY;
            Log.d("animation", "distanceY=" + distanceY);
            float translationY = Math.max(0, Math.min(bottomSheetView.getHeight(), pendingTranslationY));
            Log.d("animation", "translationY=" + translationY);
            bottomSheetView.setTranslationY(translationY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // a negative vertical velocity is an upward fling
            if (velocityY < 0) {
                // Passing the fling speed makes computeDuration scale by velocity and selects the
                // quintic interpolator.
                animateSheet(Visibility.FULL, velocityY, null, true);
            } else {
                // hideSheet passes velocity 0, so a downward fling of any speed uses the
                // fixed-duration path with AccelerateInterpolator.
                hideSheet(true);
            }
            // True marks the release as handled, so onTouch skips its snap.
            return true;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        containerView = view.findViewById(R.id.container);
        bottomSheetView = view.findViewById(R.id.bottomSheet);
        contentContainer = view.findViewById(R.id.content);
        backgroundView = view.findViewById(R.id.background);
        gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(getActivity(), gestureListener);
        // With long press off, a finger that pauses before dragging still produces scroll events.
        gestureDetector.setIsLongpressEnabled(false);
        // Only the background gets this click listener, so onClick always means a background tap.
        backgroundView.setOnClickListener(this);
        containerView.setOnTouchListener(this);
        // Runs last, so subclasses can rely on every field above being set.
        setupContent(contentContainer);
    }

    protected abstract void setupContent(ViewGroup contentContainer);

    /**
     * Maps t in 0..1 to a small signed value that is zero at 0.5, about -0.233 at 0 and about
     * 0.233 at 1.
     */
    private float sineEase(float t) {
        return (float) Math.sin((float) ((t - 0.5f) * 0.4712389167638204));
    }

    /**
     * The target comes from visibility.heightFor. The duration is computed only when animate is
     * true; otherwise it is 0, and the move still goes through the animator so endAction runs.
     */
    protected void animateSheet(final Visibility visibility, float velocity, @Nullable final Runnable endAction, boolean animate) {

        // Returns early when isAdded() is false or there is no view. endAction then never runs.
        if (!isAdded() || bottomSheetView==null)
            return;

        // Rounded so the distance passed to computeDuration is a whole number of pixels.
        final int currentY = Math.round(bottomSheetView.getTranslationY());
        final int targetY = visibility.heightFor(this);
        int duration = 0;
        if (animate)
            duration = computeDuration(visibility, velocity, targetY - currentY);

        final Interpolator interpolator;
        // A nonzero velocity comes only from a fling and gets the quintic curve. Hiding without
        // velocity accelerates. Showing decelerates when starting fully hidden and eases both ways
        // when starting partway.
        if (velocity != 0) {
            interpolator = new QuinticEaseOutInterpolator();
        } else if (visibility == Visibility.NONE) {
            interpolator = new AccelerateInterpolator();
        } else {
            if (currentY >= bottomSheetView.getHeight()) {
                interpolator = new DecelerateInterpolator();
            } else {
                interpolator = new AccelerateDecelerateInterpolator();
            }
        }

        // Setting translationY starts the animator on its own. withEndAction runs only if the
        // animation ends normally, so a cancel from onDown skips hideSheet's switch to GONE.
        final ViewPropertyAnimatorCompat animator = ViewCompat.animate(bottomSheetView);
        animator.translationY(targetY);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.withEndAction(endAction);

    }

    /**
     * Returns milliseconds in 0..600. For example, with height 400, distance -400 and a fling of
     * 2000: sineEase(1) is about 0.233, the effective distance about 493, and 493/2000 s is about
     * 247 ms, times 4 gives 988, capped to 600.
     */
    protected int computeDuration(Visibility visibility, float velocity, int distance) {
        // sheet height
        final int height = bottomSheetView.getHeight();
        final float distanceCoefficient = sineEase(Math.min(1f, (float) Math.abs(distance) / height));
        final float effectiveDistance = height * (1f + distanceCoefficient);

        final int time;

        velocity = Math.abs(velocity);

        if (velocity > 0) {
            // The GestureDetector reports velocity in pixels per second, so distance over velocity
            // is seconds, scaled to milliseconds and then multiplied by 4.
            time = Math.round(Math.abs(effectiveDistance / velocity) * 1000f) * 4;
        } else if (height <= 0) {
            // nothing to animate over
            time = 0;
        } else {
            // scale the base duration by the share of the sheet height to travel
            final int effectiveDuration = visibility==Visibility.FULL?330:300;
            // The multiply and divide are integer math and truncate before rounding. For example,
            // FULL with distance 150 and height 400 gives 49500/400 = 123, not 124.
            time = Math.round(effectiveDuration * Math.abs(distance) / height);
        }

        // Caps the duration at 600 ms and keeps it from going negative.
        return Math.max(0, Math.min(time, 600));

    }

    /**
     * Compares the current offset with both targets. A tie goes to FULL: with height 400, an
     * offset of 200 stays FULL and 201 picks NONE.
     */
    public Visibility getClosestVisibility() {
        float y = bottomSheetView.getTranslationY();

        if (Math.abs(Visibility.NONE.heightFor(this) - y) < Math.abs(Visibility.FULL.heightFor(this) - y))
            return Visibility.NONE;
        return Visibility.FULL;
    }

    public void hideSheet(boolean animated) {
        // If animateSheet returns early, this end action never runs and the container stays
        // visible.
        animateSheet(Visibility.NONE, 0, new Runnable() {
            @Override
            public void run() {
                containerView.setVisibility(View.GONE);
            }
        }, animated);
    }

    public void setBackgroundVisible(boolean backgroundVisible) {
        // GONE also takes the background out of layout, so it gets no clicks.
        backgroundView.setVisibility(backgroundVisible ? View.VISIBLE : View.GONE);
    }

    public void showSheet(boolean animated) {
        // The container becomes visible before the animation, even if animateSheet then returns
        // early.
        this.containerView.setVisibility(View.VISIBLE);
        animateSheet(Visibility.FULL, 0, null, animated);
    }

    @Override
    public void onClick(View v) {
        onBackgroundTapped();
    }

    public abstract void onBackgroundTapped();

    private void snapToClosestVisibility() {
        // NONE goes through hideSheet so the container also ends up GONE; FULL just animates back.
        Visibility v = getClosestVisibility();
        if (v==Visibility.NONE)
            hideSheet(true);
        else
            animateSheet(v, 0, null, true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The detector runs first, so retval already shows whether a fling handled this release.
        final boolean retval = this.gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // touchActive and released are written only here; the gesture handling itself does
                // not read them.
                gestureListener.touchActive = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                gestureListener.touchActive = false;
                gestureListener.released = true;

                // A release with no fling, a plain tap or a cancel all leave retval false and snap
                // the sheet to the nearer state.
                if (!retval)
                    snapToClosestVisibility();

                // Up and cancel are always consumed, even when the snap ran.
                return true;

        }

        return retval;
    }

}
