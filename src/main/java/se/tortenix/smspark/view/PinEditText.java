/*
 * PIN entry field that draws its own row of rounded boxes with one typed character centred in
 * each, instead of the usual EditText text line. onMeasure sizes the view from the font height and
 * sets the spacing between boxes; onDraw then divides the available width into pinCount boxes
 * using that spacing. Box colours come from getBoxColor, which depends on the error flag and the
 * current text length. Clicks always move the cursor to the end before passing the click to a
 * single external listener.
 */
package se.tortenix.smspark.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import se.tortenix.smspark.R;
import se.tortenix.smspark.util.AppUtils;

public class PinEditText extends EditText {
    /**
     * Gap between boxes in pixels, set in onMeasure; a negative value makes onDraw use gaps as
     * wide as the boxes.
     */
    float spacing = 0;
    float boxWidth = 0;
    float pinCount = 4;

    private boolean displayingError;
    private View.OnClickListener externalClickListener;

    public PinEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Error colours every box; otherwise the box at the current text length, the next one to fill,
     * is green, and all boxes turn green once the text is pinCount long. For example, with 2 of 4
     * digits typed, box 2 is green and boxes 0, 1 and 3 are grey.
     */
    private int getBoxColor(int index) {
        if(displayingError) {
            return getResources().getColor(R.color.primary);
        } else if(getText().length() == index) {
            return getResources().getColor(R.color.go_green);
        } else  if(getText().length() == pinCount){
            return getResources().getColor(R.color.go_green);
        } else {
            return getResources().getColor(R.color.grey_default_text);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // Removes the default EditText background so only the drawn boxes show.
        setBackgroundResource(0);

        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the cursor at the end so digits are always appended in box order.
                setSelection(getText().length());

                if(externalClickListener != null) {
                    externalClickListener.onClick(v);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example with spacing 20 and 260px available: boxWidth = (260 - 20*3) / 4 = 50.
        int availableWidth = getWidth() - getPaddingRight() - getPaddingLeft();
        // Negative spacing: gaps are as wide as the boxes
        if (spacing < 0) {
            boxWidth = availableWidth / (pinCount * 2 - 1);
        } else {
            boxWidth = (availableWidth - (spacing * (pinCount - 1))) / pinCount;
        }

        int startX = getPaddingLeft();
        int bottom = getHeight() - getPaddingBottom();

        Editable text = getText();
        int textLength = text.length();
        float[] textWidths = new float[textLength];
        getPaint().getTextWidths(getText(), 0, textLength, textWidths);

        float textHeight = getPaint().getFontMetrics().bottom - getPaint().getFontMetrics().top;

        // The box rectangle's top is inset by half the text paint's stroke width; the outline
        // itself uses a separate 2.5dp copy of the paint.
        for (int i = 0; i < pinCount; i++) {
            RectF rectF = new RectF(startX, getPaddingTop() + getPaint().getStrokeWidth() / 2, startX + boxWidth, bottom);

            Paint paint = new Paint(getPaint());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AppUtils.dpToPixels(getContext(), 2.5f));
            paint.setColor(getBoxColor(i));

            canvas.drawRoundRect(rectF, 10, 10, paint);

            // Only boxes with a typed character get text; the baseline sits 0.4 of the font height
            // above the box bottom.
            if (getText().length() > i) {
                float left = startX + boxWidth / 2 - textWidths[0] / 2;
                canvas.drawText(text, i, i + 1, left, bottom - textHeight * 0.4f, getPaint());
            }

            if (spacing < 0) {
                startX += boxWidth * 2;
            } else {
                startX += boxWidth + spacing;
            }
        }
    }

    /**
     * Ignores the parent's size and requests a fixed size: with a font height of 50, the spacing
     * is 20 and the content width is 50*4 + 20*3 = 260 and the height 70, plus padding on each
     * side.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float textHeight = getPaint().getFontMetrics().bottom - getPaint().getFontMetrics().top;
        spacing = 0.4f * textHeight;
        int textWidth = (int) (textHeight * pinCount + spacing * (pinCount - 1));
        setMeasuredDimension(textWidth + getPaddingLeft() + getPaddingRight(), (int) (textHeight * 1.4f) + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Redraws at once so every box takes the error colour, or leaves it.
     */
    public void setDisplayingError(boolean displayingError) {
        this.displayingError = displayingError;
        invalidate();
    }

    /**
     * Stores a single listener, replacing any earlier one; the internal listener from init keeps
     * running first.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.externalClickListener = l;
    }
}
