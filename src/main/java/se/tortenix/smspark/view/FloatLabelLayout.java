/*
 * Floating-label wrapper around a single EditText: it arranges its children vertically, putting a
 * small label above the field, and moves the hint between the field and the label. The constructor
 * builds the label from XML attributes and adds it as the first child. The overridden addView
 * catches the EditText and connects text and focus listeners to updateLabelState. That method then
 * shows or hides the label, with or without animation, so that the hint text appears in exactly
 * one place at a time. The shared hint field holds the text handed back to the EditText whenever
 * the label is hidden.
 */
package se.tortenix.smspark.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import se.tortenix.smspark.R;

public class FloatLabelLayout extends LinearLayout {
    private TextView label;
    private EditText editText;
    private CharSequence hint;

    private Interpolator interpolator;

    public FloatLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Converts density-independent pixels to physical pixels for the current display, truncating
     * toward zero; for example, 3dp at density 2.0 gives 6px.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Shrinks the label back into the field's hint position, then hides it and gives the hint back
     * to the EditText, so the hint reappears only once the animation ends.
     */
    private void animateLabelHide(boolean animate) {
        if (animate) {
            // Ratio that makes the label look as big as the field's text, for example a 16px field
            // over a 12px label gives about 1.33; pivot (0,0) set in the constructor makes it grow
            // from the top-left corner.
            final float scaleFactor = editText.getTextSize() / label.getTextSize();

            // Resets any partial transform so the animation always starts from the label's resting
            // position above the field.
            ViewCompat.setScaleX(label, 1.0f);
            ViewCompat.setScaleY(label, 1.0f);
            ViewCompat.setTranslationY(label, 0.0f);

            ViewPropertyAnimatorCompat labelAnimator = ViewCompat.animate(label);
            // Moving the label down by its own height places it over the EditText, which sits
            // directly below it in the vertical layout.
            labelAnimator.translationY(label.getHeight());
            labelAnimator.setDuration(150L);

            labelAnimator.scaleX(scaleFactor);
            labelAnimator.scaleY(scaleFactor);

            labelAnimator.setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    label.setVisibility(View.INVISIBLE);
                    editText.setHint(hint);
                }
            });

            labelAnimator.setInterpolator(interpolator);
            labelAnimator.start();
        } else {
            // Without animation, the end state is applied at once: label invisible, hint back on
            // the field.
            label.setVisibility(View.INVISIBLE);
            editText.setHint(hint);
        }
    }

    /**
     * Reverse of animateLabelHide: the label starts at the field's hint size and position, then
     * animates up to its normal size and place.
     */
    private void animateLabelShow(boolean animate) {
        if (animate) {
            label.setVisibility(View.VISIBLE);
            ViewCompat.setTranslationY(label, label.getHeight());
            final float scaleFactor = editText.getTextSize() / label.getTextSize();
            ViewCompat.setScaleX(label, scaleFactor);
            ViewCompat.setScaleY(label, scaleFactor);

            ViewPropertyAnimatorCompat labelAnimator = ViewCompat.animate(label);
            labelAnimator.translationY(0.0f);
            labelAnimator.scaleY(1.0f);
            labelAnimator.scaleX(1.0f);
            labelAnimator.setDuration(150L);
            // Clears any hide listener left on the label's shared animator; otherwise a show that
            // interrupts a hide could still make the label invisible when that old listener fires.
            labelAnimator.setListener(null);
            labelAnimator.setInterpolator(interpolator);
            labelAnimator.start();
        } else {
            label.setVisibility(View.VISIBLE);
        }

        // Removing the field's own hint keeps the text from showing both inside the field and in
        // the label.
        editText.setHint(null);
    }

    /**
     * Central state rule: the label is shown while the field has text or focus and hidden
     * otherwise. The visibility checks mean repeated calls in the same state start no new
     * animation.
     */
    private void updateLabelState(final boolean animate) {
        boolean hasText = !TextUtils.isEmpty(editText.getText());
        boolean hasFocus = editText.isFocused();
        // Activated state follows focus, so a state-list text appearance can colour the label
        // differently while the field is focused.
        label.setActivated(hasFocus);
        if (hasText || hasFocus) {
            if (label.getVisibility() != VISIBLE) {
                animateLabelShow(animate);
            }
        } else {
            if (label.getVisibility() == VISIBLE) {
                animateLabelHide(animate);
            }
        }
    }

    /**
     * Attaches the single EditText, rejecting a second one before it is added to the layout; the
     * initial state is applied without animation.
     */
    private void setEditText(EditText editText) {
        if (this.editText != null) {
            throw new IllegalArgumentException("We already have an EditText, can only have one");
        }
        this.editText = editText;
        updateLabelState(false);
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /* NOOP */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /* NOOP */
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit, including clearing the field, can switch between the text and no-text
                // states, so the label is re-evaluated with animation.
                updateLabelState(true);
            }
        });
        // This replaces any focus listener already set on the EditText.
        this.editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateLabelState(true);
            }
        });
        // An android:hint on this layout takes precedence; the EditText's own hint is used only
        // when none was given.
        if (TextUtils.isEmpty(hint)) {
            setHint(this.editText.getHint());
        }
    }

    /**
     * Final so that every child, whether from XML inflation or code, passes through this check;
     * the label itself is a TextView and is simply added.
     */
    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            setEditText((EditText) child);
        }

        super.addView(child, index, params);
    }

    public EditText getEditText() {
        return editText;
    }

    public TextView getLabel() {
        return label;
    }

    /**
     * Updates both the stored hint, which is restored to the EditText on hide, and the label text.
     */
    public void setHint(CharSequence hint) {
        this.hint = hint;
        label.setText(hint);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FloatLabelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Vertical orientation puts the label, added first, above the EditText.
        setOrientation(VERTICAL);

        // Padding defaults to 3dp on the sides and 4dp top and bottom.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FloatLabelLayout);
        int paddingLeft = ta.getDimensionPixelSize(R.styleable.FloatLabelLayout_floatLabelPaddingLeft, dpToPx(3));
        int paddingTop = ta.getDimensionPixelSize(R.styleable.FloatLabelLayout_floatLabelPaddingTop, dpToPx(4));
        int paddingRight = ta.getDimensionPixelSize(R.styleable.FloatLabelLayout_floatLabelPaddingRight, dpToPx(3));
        int paddingBottom = ta.getDimensionPixelSize(R.styleable.FloatLabelLayout_floatLabelPaddingBottom, dpToPx(4));

        hint = ta.getText(R.styleable.FloatLabelLayout_android_hint);

        label = new TextView(context);
        label.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        label.setVisibility(INVISIBLE);
        // The label starts invisible; setEditText decides its first real state once the EditText
        // arrives.
        label.setText(hint);
        ViewCompat.setPivotX(label, 0.0f);
        ViewCompat.setPivotY(label, 0.0f);
        label.setTextAppearance(context, ta.getResourceId(R.styleable.FloatLabelLayout_floatLabelTextAppearance, android.R.style.TextAppearance_Small));
        // Recycled only after the last attribute read; the TypedArray must not be used after this.
        ta.recycle();
        addView(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // fast_out_slow_in exists only from Lollipop on, so older releases fall back to a
        // decelerate curve.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in);
        } else {
            interpolator = AnimationUtils.loadInterpolator(context, android.R.anim.decelerate_interpolator);
        }
    }
}
