/*
 * Runs short view animations: a background colour fade between two colour resources, and collapse
 * and expand effects that rewrite a view's layout height on each frame of a custom Animation. Each
 * animation starts at once on the given view. The static accelerate-decelerate interpolator is
 * used by the colour fade.
 */
package se.tortenix.smspark.util;

import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ViewAnimations {

    private static final TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();

    public static void animateBackgroundColor(final View view, final int startColorRes, final int endColorRes) {
        // The arguments are resource ids, resolved to ARGB values here. ArgbEvaluator then blends
        // each channel separately across the 1200 ms run.
        Integer colorFrom = view.getResources().getColor(startColorRes);
        Integer colorTo = view.getResources().getColor(endColorRes);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.addUpdateListener(animator -> view.setBackgroundColor((Integer) animator.getAnimatedValue()));
        colorAnimation.setInterpolator(interpolator);
        colorAnimation.setDuration(1200);
        colorAnimation.start();
    }

    public static void collapse(final View view, int duration) {
        // Starts from the last measured height, so a view that was never measured has nothing to
        // shrink and simply becomes GONE at the end.
        final int initialHeight = view.getMeasuredHeight();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    // On the final frame the view is set to GONE rather than height 0, so it takes
                    // no space afterwards. Its height parameter keeps the value from the previous
                    // frame.
                    view.setVisibility(View.GONE);
                }else{
                    // Height shrinks linearly with the interpolated time: 300 px at time 0.5
                    // becomes 150.
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the animation framework that the view's bounds change, since the height is
                // rewritten on every frame.
                return true;
            }
        };

        anim.setDuration(duration);
        view.startAnimation(anim);

    }

    public static void expand(final View view, int duration) {

        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int initialHeight = view.getMeasuredHeight();

        // The height is set to 1 before the view becomes visible, so it does not appear at full
        // height before the first frame runs.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Grows linearly toward the measured height: 200 px at time 0.25 gives 50. The
                // final frame switches to WRAP_CONTENT so the view can resize with its content
                // later.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(initialHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setDuration(duration);
        view.startAnimation(anim);
    }

}
