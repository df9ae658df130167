/*
 * Keeps selectedPosition and selectionOffset in step with the pager through a page-change
 * listener, and onDraw paints the indicator and the dividers from those two fields. setViewPager
 * builds one equal-width TextView per page. Each tab's click sets the pager's item, which comes
 * back through the same listener to move the strip. Nothing is painted until a colorizer is set.
 */
package se.tortenix.smspark.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager, titled with the adapter's page titles. Tapping a tab
 * shows its page. A strip in the colorizer's indicator colour follows the pager under the current
 * tab, and lines in its divider colour separate the tabs.
 */
public class SlidingTabLayout extends LinearLayout {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final Paint paint = new Paint();
    /**
     * The indicator is 3 dp, rounded. For example, density 2.625 gives 7.875, which rounds to 8
     * px.
     */
    private final int indicatorHeight;
    private final int dividerWidth;
    private ViewPager viewPager;
    private TabColorizer tabColorizer;
    private int selectedPosition;
    /**
     * The page the indicator starts from, and the fraction from 0 to 1 of the way to the next page
     * during a swipe.
     */
    private float selectionOffset;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // A LinearLayout skips onDraw unless told otherwise, and onDraw paints the indicator.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        indicatorHeight = Math.round(3 * density);
        // Math.max keeps the divider at least 1 px where density is below 0.5 and would round to
        // 0.
        dividerWidth = Math.max(1, Math.round(density));
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        // Redraws so a new colorizer recolours the indicator and the dividers at once.
        invalidate();
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set before this is called.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // A second call clears the tabs built for the earlier pager before building new ones.
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Width 0 with weight 1 gives every tab an equal share of the row, whatever the length
            // of its title.
            addView(createTab(adapter.getPageTitle(i), i), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Marks the pager's current page at once, before any scroll event arrives.
        select(viewPager.getCurrentItem(), 0f);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag, position is the left of the two visible pages and positionOffset
                // is its fraction towards the right one.
                select(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Resets the offset to 0 so the strip rests under the newly selected tab.
                select(position, 0f);
            }
        });
    }

    private TextView createTab(CharSequence title, final int position) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        // 12 dp on every side, rounded to whole pixels.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener captures its own position. The change is reported back through the
                // page-change listener, which moves the strip.
                viewPager.setCurrentItem(position);
            }
        });
        return tab;
    }

    private void select(int position, float offset) {
        selectedPosition = position;
        selectionOffset = offset;
        for (int i = 0; i < getChildCount(); i++) {
            // Only the tab at position is selected, and every other tab is cleared.
            getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This also covers the time before setViewPager: with no tabs, a selectedPosition of 0 is
        // already out of range.
        if (tabColorizer == null || selectedPosition >= getChildCount()) {
            return;
        }
        int height = getHeight();
        // Between two pages the strip slides from the current tab towards the next one.
        View selected = getChildAt(selectedPosition);
        float left = selected.getLeft();
        float right = selected.getRight();
        // The last tab has no next tab, so its strip never slides.
        if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
            View next = getChildAt(selectedPosition + 1);
            // For example, a current tab spanning 0 to 200, a next tab spanning 200 to 400 and an
            // offset of 0.25 give a left of 50 and a right of 250.
            left += selectionOffset * (next.getLeft() - left);
            right += selectionOffset * (next.getRight() - right);
        }
        paint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);

        // The loop stops one short, so no divider follows the last tab.
        for (int i = 0; i < getChildCount() - 1; i++) {
            View tab = getChildAt(i);
            paint.setColor(tabColorizer.getDividerColor(i));
            // A dividerWidth-wide bar on each tab's right edge over the middle half of the height,
            // for example 12 to 36 for a height of 48.
            canvas.drawRect(tab.getRight() - dividerWidth, height / 4f, tab.getRight(), height * 3 / 4f, paint);
        }
    }
}
