/*
 * Form row that shows an icon, a main text with optional extra text, a hint and an arrow, all
 * inflated from form_textview and configured from XML attributes. The hint replaces the text block
 * while the main text is empty. Clicks go through one internal listener that calls every
 * registered listener and then clears the highlight border. That border is drawn in onDraw by a
 * BorderDrawer whenever highlighted is set, either through setEditStateEnabled or through
 * setErrorState.
 */
package se.tortenix.smspark.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.tortenix.smspark.R;
import se.tortenix.smspark.util.ViewAnimations;

public class FormTextView extends FrameLayout implements View.OnClickListener {

    private ImageView arrowImage;
    private Animation arrowAnimation;
    private ImageView icon;
    private TextView textView;
    private TextView extraTextView;
    private TextView hintView;
    private List<OnClickListener> clickListeners;
    private boolean highlighted;
    private BorderDrawer highlight;
    private String hint;
    private String extraText;
    private String text;

    /**
     * The hint shows only while the main text is empty; the extra text plays no part in this
     * choice, so extra text alone still leaves only the hint visible.
     */
    private void updateHintVisibility() {
        if(textView.getText() == null || textView.getText().length() == 0) {
            textHolder.setVisibility(GONE);
            hintView.setVisibility(VISIBLE);
        } else {
            textHolder.setVisibility(VISIBLE);
            hintView.setVisibility(GONE);
        }
    }

    /**
     * Container for the main and extra text views, shown or hidden as a unit against the hint.
     */
    private View textHolder;

    public FormTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.clickListeners = new ArrayList<>();
        initViews(context, attrs);
    }

    /**
     * Inflates the child layout into this frame, looks up its children, then applies the styled
     * attributes; the children must be found before any attribute is applied to them.
     */
    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.form_textview, this, true);
        hintView = findViewById(R.id.hintTextView);
        textHolder = findViewById(R.id.textHolder);
        icon = findViewById(R.id.formTextViewImage);
        textView = findViewById(R.id.formTextViewText);
        extraTextView = findViewById(R.id.formExtraTextViewText);
        arrowImage = findViewById(R.id.formArrowImage);

        arrowAnimation = AnimationUtils.loadAnimation(context, R.anim.infinite_horizontal_bounce);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FormTextView, 0, 0);

        String hint;
        String text;
        Drawable iconDrawable;
        boolean highlight;
        boolean textAllCaps;
        boolean iconVisible;
        int textColor;
        int extraTextColor;
        int arrowColor;
        // Attributes are read inside try so the TypedArray is recycled even if a lookup throws.
        try {
            this.hint = a.getString(R.styleable.FormTextView_formHint);
            this.text = a.getString(R.styleable.FormTextView_formText);
            this.extraText = a.getString(R.styleable.FormTextView_formExtraText);

            hint = this.hint;
            text = this.text;
            iconDrawable = a.getDrawable(R.styleable.FormTextView_formIcon);
            highlight = a.getBoolean(R.styleable.FormTextView_formEditState, false);
            textAllCaps = a.getBoolean(R.styleable.FormTextView_formCaps, false);
            // The icon is visible by default; the text and arrow colours fall back to app colour
            // resources.
            iconVisible = a.getBoolean(R.styleable.FormTextView_formIconVisible, true);
            textColor = a.getColor(R.styleable.FormTextView_formTextColor, context.getResources().getColor(R.color.black_text));
            extraTextColor = a.getColor(R.styleable.FormTextView_formExtraTextColor, context.getResources().getColor(R.color.hint_text));
            arrowColor = a.getColor(R.styleable.FormTextView_formArrowColor, context.getResources().getColor(R.color.hint_text));
        } finally {
            a.recycle();
        }

        if(textAllCaps) {
            // AllCaps is applied to the hint view only; the main text is not affected by the
            // formCaps attribute.
            hintView.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        }

        if(iconVisible) {
            icon.setVisibility(VISIBLE);
        } else {
            icon.setVisibility(GONE);
        }

        hintView.setText(hint);
        icon.setImageDrawable(iconDrawable);
        textView.setText(text);
        textView.setTextColor(textColor);
        extraTextView.setText(extraText);
        extraTextView.setTextColor(extraTextColor);
        // SRC_IN keeps the arrow's shape and replaces its colour with the given one.
        arrowImage.setColorFilter(arrowColor, PorterDuff.Mode.SRC_IN);
        setEditStateEnabled(highlight);

        // Created after setEditStateEnabled, which only sets the flag, and before any drawing uses
        // it in onDraw.
        this.highlight = new BorderDrawer(getContext());

        // Registers this view as its own sole platform click listener; the override below then
        // only adds to the list, so this registration is never replaced.
        super.setOnClickListener(this);
    }

    /**
     * Empty or null text hides the extra line; otherwise the text is wrapped by the
     * vehicle_nickname format string before display.
     */
    public void setExtraText(String text, boolean textAllCaps) {
        extraTextView.setAllCaps(textAllCaps);
        extraTextView.setText(text);
        if(TextUtils.isEmpty(text)) {
            extraTextView.setVisibility(GONE);
            extraTextView.setText(null);
        } else {
            extraTextView.setVisibility(VISIBLE);
            extraTextView.setText(getContext().getString(R.string.vehicle_nickname, text));
        }

        updateHintVisibility();
    }


    public void setText(String text, boolean textAllCaps) {
        textView.setAllCaps(textAllCaps);
        textView.setText(text);
        updateHintVisibility();
    }

    /**
     * Fades the background from faded red to white and turns on the highlight border; the border
     * stays until the next click clears it.
     */
    public void setErrorState() {
        ViewAnimations.animateBackgroundColor(this, R.color.faded_sms_park_red, R.color.white);
        highlighted = true;
    }

    public void setIconVisible(boolean visible) {
        if (visible) {
            icon.setVisibility(VISIBLE);
        } else {
            icon.setVisibility(GONE);
        }
    }

    public void startArrowAnimation() {
        arrowImage.startAnimation(arrowAnimation);
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void stopArrowAnimation() {
        arrowImage.clearAnimation();
    }

    /**
     * Every registered listener is called in the order it was added, then the highlight is removed
     * and a redraw is requested so the border disappears.
     */
    @Override
    public void onClick(View v) {
        for (OnClickListener listener : clickListeners) {
            listener.onClick(v);
        }

        highlighted = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (highlighted) {
            highlight.draw(canvas);
        }
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it before tinting.
     */
    public void setArrowColorResFilter(int colorId) {
        arrowImage.setColorFilter(getContext().getResources().getColor(colorId), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Skipped in the layout editor preview, so the highlight border never shows there.
     */
    public void setEditStateEnabled(boolean enabled) {
        if (isInEditMode()) {
            return;
        }
        highlighted = enabled;
    }

    public void setIcon(int iconResId) {
        icon.setImageResource(iconResId);
    }

    public void setIconColorResFilter(int colorId) {
        icon.setColorFilter(getContext().getResources().getColor(colorId), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Adds a listener instead of replacing one, so several callers can all receive clicks through
     * onClick.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListeners.add(listener);
    }

    /**
     * Unlike the formTextColor attribute, this takes a colour resource id.
     */
    public void setTextColor(int colorId) {
        textView.setTextColor(getContext().getResources().getColor(colorId));
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }
}
