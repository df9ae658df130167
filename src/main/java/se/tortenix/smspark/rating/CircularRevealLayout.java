package se.tortenix.smspark.rating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Draws a white filled circle of the current radius around a fixed center point.
 */
public class CircularRevealLayout extends RelativeLayout {

    public float getRadius() {
        return radius;
    }

    private Paint paint;
    private Path clipPath = new Path();

    /**
     * Does not trigger a redraw; the caller must invalidate after changing the radius.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    private PointF center;
    public float radius = 0f;

    public CircularRevealLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CircularRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
        paint = new Paint();
        paint.setColor(Color.WHITE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            super.onDraw(canvas); // when editing in the IDE, at least try to show something :)
            return;
        }

        // The path is reused and reset on each draw. The clip narrows the canvas to the circle,
        // so only the circle is painted; a radius of 0 paints nothing.
        clipPath.reset();
        clipPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        canvas.drawPath(clipPath, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // The center is set only on the first size change, so later resizes do not move it.
        if (center == null) {
            center = new PointF(w / 2, h / 2);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }
}
