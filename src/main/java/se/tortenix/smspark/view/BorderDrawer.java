/*
 * Strokes a red rectangle just inside the canvas clip bounds. The paint is set up once in the
 * constructor and reused on every draw call.
 */
package se.tortenix.smspark.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import se.tortenix.smspark.R;

/**
 * Draws the red error border of a form view along the edges of the canvas it is given.
 */
public class BorderDrawer {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BorderDrawer(Context context) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(context.getResources().getColor(R.color.sms_park_red));
        // The stroke is 2 dp wide. At density 3 it is 6 px, so draw insets it by 3 px.
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void draw(Canvas canvas) {
        // The clip bounds, not the view size, set the rectangle, so a canvas clipped to part of
        // the view gets the border around that part only.
        Rect bounds = canvas.getClipBounds();
        // The stroke is centred on the rectangle, so half of it is inset to stay inside the view.
        float inset = paint.getStrokeWidth() / 2;
        canvas.drawRect(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset, paint);
    }
}
