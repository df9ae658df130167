/*
 * Fades and shifts a header icon as a ScrollView scrolls. onViewCreated registers this fragment
 * for scroll changes and touches. Every scroll change and every onResume call updateParallax,
 * which reads the view fields, so those must be set first.
 */
package se.tortenix.smspark.fragment;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.annotation.Nullable;

import se.tortenix.smspark.R;

public abstract class ParallaxHeaderFragment extends BaseFragment implements ViewTreeObserver.OnScrollChangedListener, View.OnTouchListener {

    private ScrollView scrollView;
    private View headerIcon;

    private void updateParallax() {
        // The scroll offset as a fraction of the icon's height. Tripling it means the icon is
        // fully transparent at a third of its height: with height 90 and scrollY 15, alpha is 1 -
        // 0.5 = 0.5.
        float alphaMultiplier = (float) scrollView.getScrollY() / headerIcon.getHeight();
        alphaMultiplier = Math.max(0, 1 - alphaMultiplier * 3);

        headerIcon.setAlpha(alphaMultiplier);
        // move the icon at half the scroll speed
        headerIcon.setTranslationY(-scrollView.getScrollY() / 2f);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the effect so a scroll position kept from before the pause shows the right
        // alpha at once.
        updateParallax();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollView = view.findViewById(R.id.scroll_view);
        // The tree observer reports scroll changes for the whole view tree, so updateParallax may
        // also run for scrolls of other views.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        scrollView.setOnTouchListener(this);
        headerIcon = view.findViewById(R.id.big_actionbar_icon);
    }

    @Override
    public void onScrollChanged() {
        updateParallax();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // re-register the scroll listener on every touch
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);

        // Returning false leaves the touch for the ScrollView to handle as usual.
        return false;
    }
}
