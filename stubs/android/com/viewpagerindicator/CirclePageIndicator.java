// Stand-in for the ViewPagerIndicator library's circle indicator (not served by any registry): one dot per page of
// its ViewPager, in a centred row; the current page's dot is filled, the others are rings, and the filled dot
// follows the pager's page changes.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int CURRENT_COLOR = 0xFF424242;
    private static final int OTHER_COLOR = 0xFF9E9E9E;

    private final float radius;
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint otherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;

    /**
     * Only attrs reach super: radius, colours and stroke are fixed here, while the library reads
     * them from styled attributes.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        currentPaint.setStyle(Paint.Style.FILL);
        currentPaint.setColor(CURRENT_COLOR);
        otherPaint.setStyle(Paint.Style.STROKE);
        otherPaint.setStrokeWidth(density);
        otherPaint.setColor(OTHER_COLOR);
    }

    /**
     * No adapter check here, unlike the library, whose setViewPager throws IllegalStateException
     * for a pager without an adapter.
     */
    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }

    /** Dots are one diameter apart. */
    private float rowWidth(int count) {
        return count > 0 ? (2 * count - 1) * 2 * radius : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float strokeWidth = otherPaint.getStrokeWidth();
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + rowWidth(pageCount()) + strokeWidth);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + strokeWidth);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        float innerWidth = getWidth() - left - getPaddingRight();
        float innerHeight = getHeight() - top - getPaddingBottom();
        float x = left + (innerWidth - rowWidth(count)) / 2 + radius;
        float y = top + innerHeight / 2;
        for (int page = 0; page < count; page++) {
            canvas.drawCircle(x, y, radius, page == currentPage ? currentPaint : otherPaint);
            x += 4 * radius;
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    /**
     * Empty here, so the filled dot jumps on selection; by default the library's dot follows the
     * scroll.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
