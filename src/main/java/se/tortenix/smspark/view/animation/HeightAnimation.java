/*
 * Animates a view's layout height from the height it has when the animation is initialized to a
 * fixed target, easing in and out. Each frame writes the new height into the view's layout params
 * and asks for a layout, so the view must already have layout params.
 */
package se.tortenix.smspark.view.animation;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
    
    View view;
    int endHeight;
    int startHeight;

    public HeightAnimation(View view, int endHeight) {
        super();
        setInterpolator(new AccelerateDecelerateInterpolator());
        this.view = view;
        this.endHeight = endHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int height = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().height = height;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The start is taken here rather than in the constructor, so it is the height when the
        // animation begins. For example, 100 to 300 is 200 at interpolated time 0.5.
        startHeight = height;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
