/*
 * Shows up to three warnings, each an icon with a text: double parking, zone far away and window
 * label. Every show or hide call sets one icon's visibility, then updateVisibility works out the
 * texts, the top divider and the bottom padding from which icons are visible. collapse and expand
 * switch the icons' RelativeLayout rules between a row beside the double-park icon and a vertical
 * stack, and record the mode in stacked. All three warnings start hidden.
 */
package se.tortenix.smspark.view.zonelist;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.tortenix.smspark.R;
import se.tortenix.smspark.util.location.LocationUtils;

public class CollapsibleWarningDisplayer extends RelativeLayout implements WarningView {
    /**
     * Starts true. expand sets it and collapse clears it. updateVisibility reads it to decide
     * whether texts may show.
     */
    private boolean stacked = true;

    private View farAwayIcon;
    private View windowLabelIcon;
    private View doubleParkIcon;
    private TextView farAwayText;
    private View windowLabelText;
    private TextView doubleParkText;
    private TextView farAwayNumber;

    private View topDivider;
    private View bottomPadding;

    public CollapsibleWarningDisplayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews(context, attrs);
    }

    /**
     * Puts the far-away icon right of the double-park icon and the window-label icon right of the
     * far-away icon. Passing 0 to addRule for BELOW removes the stacking rule, so the old and new
     * rules never both apply.
     */
    private void placeAfterDoublePark() {
        RelativeLayout.LayoutParams farAwayParams =
            (RelativeLayout.LayoutParams) farAwayIcon.getLayoutParams();
        farAwayParams.addRule(RelativeLayout.BELOW, 0);
        farAwayParams.addRule(RelativeLayout.RIGHT_OF, R.id.icon_doublepark);
        RelativeLayout.LayoutParams windowLParams =
            (RelativeLayout.LayoutParams) windowLabelIcon.getLayoutParams();
        windowLParams.addRule(RelativeLayout.BELOW, 0);
        windowLParams.addRule(RelativeLayout.RIGHT_OF, R.id.icon_far_away);
    }

    /**
     * The reverse arrangement: far-away goes below the double-park text and window label goes
     * below the far-away icon, with RIGHT_OF cleared by passing 0.
     */
    private void stackBelowDoublePark() {
        RelativeLayout.LayoutParams farAwayParams =
            (RelativeLayout.LayoutParams) farAwayIcon.getLayoutParams();
        farAwayParams.addRule(RelativeLayout.BELOW, R.id.text_doublepark);
        farAwayParams.addRule(RelativeLayout.RIGHT_OF, 0);
        RelativeLayout.LayoutParams windowLParams =
            (RelativeLayout.LayoutParams) windowLabelIcon.getLayoutParams();
        windowLParams.addRule(RelativeLayout.BELOW, R.id.icon_far_away);
        windowLParams.addRule(RelativeLayout.RIGHT_OF, 0);
    }

    private void inflateViews(Context context, AttributeSet attrs) {
        // Inflates into this view itself, so the ids below are found among its new children.
        // number_far_away is looked up inside farAwayIcon, so the number sits within the icon
        // view.
        LayoutInflater.from(context).inflate(R.layout.warning_display, this);
        this.doubleParkIcon = findViewById(R.id.icon_doublepark);
        this.doubleParkText = findViewById(R.id.text_doublepark);
        this.farAwayIcon = findViewById(R.id.icon_far_away);
        this.farAwayText = findViewById(R.id.text_far_away);
        this.farAwayNumber = farAwayIcon.findViewById(R.id.number_far_away);
        this.windowLabelIcon = findViewById(R.id.icon_window_label);
        this.windowLabelText = findViewById(R.id.text_window_label);
        this.bottomPadding = findViewById(R.id.warning_bot_padding);
        this.topDivider = findViewById(R.id.warning_top_divider);

        // Each hide call also runs updateVisibility, which reads every field assigned above, so
        // these calls must come after the lookups. After them the divider and padding are hidden
        // as well.
        hideDoubleParkIcon();
        hideFarAwayIcon();
        hideWindowLabel();

        ViewGroup layout = findViewById(R.id.warning_internal_container);
        LayoutTransition transition = layout.getLayoutTransition();
        // The container must have a LayoutTransition from the layout, since getLayoutTransition
        // returns null otherwise. With no start delay on CHANGE_DISAPPEARING, the remaining items
        // move as soon as one warning is hidden.
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
    }

    private void updateVisibility() {
        // Counts visible icons. For example, collapsed with double-park and far-away both visible
        // gives 2, so all three texts go GONE. Expanded, each text simply follows its icon.
        int numVisible = 0;
        if (doubleParkIcon.getVisibility() == View.VISIBLE) numVisible++;
        if (farAwayIcon.getVisibility() == View.VISIBLE) numVisible++;
        if (windowLabelIcon.getVisibility() == View.VISIBLE) numVisible++;

        // When collapsed with several warnings, only the icons are shown
        if (stacked || numVisible <= 1) {
            doubleParkText.setVisibility(doubleParkIcon.getVisibility());
            farAwayText.setVisibility(farAwayIcon.getVisibility());
            windowLabelText.setVisibility(windowLabelIcon.getVisibility());
        } else {
            doubleParkText.setVisibility(GONE);
            farAwayText.setVisibility(GONE);
            windowLabelText.setVisibility(GONE);
        }

        // The divider and bottom padding show whenever at least one warning is visible.
        if (numVisible == 0) {
            bottomPadding.setVisibility(GONE);
            topDivider.setVisibility(GONE);
        } else {
            bottomPadding.setVisibility(VISIBLE);
            topDivider.setVisibility(VISIBLE);
        }
    }

    public void collapse() {
        stacked = false;
        placeAfterDoublePark();
        updateVisibility();
    }

    public void expand() {
        stacked = true;
        stackBelowDoublePark();
        updateVisibility();
    }

    public void hideFarAwayIcon() {
        farAwayIcon.setVisibility(GONE);
        updateVisibility();
    }

    public void hideDoubleParkIcon() {
        doubleParkIcon.setVisibility(GONE);
        updateVisibility();
    }

    public void hideWindowLabel() {
        windowLabelIcon.setVisibility(GONE);
        updateVisibility();
    }

    public void showFarAway(int distanceMeters) {
        farAwayIcon.setVisibility(VISIBLE);
        updateVisibility();
        // Integer division puts whole kilometres on the icon, for example 2500 m gives "2". The
        // text gets the fully formatted distance.
        farAwayNumber.setText(distanceMeters/1000 + "");
        String distanceString = LocationUtils.formatDistance(distanceMeters, getContext());
        farAwayText.setText(getResources().getString(R.string.warning_zone_distance, distanceString));
    }

    public void showDoublePark(String regNumber) {
        doubleParkIcon.setVisibility(VISIBLE);
        doubleParkText.setText(getResources().getString(R.string.warning_double_regnum, regNumber));
        updateVisibility();
    }

    /**
     * Only visibility changes; the window-label text has no variable part here.
     */
    public void showWindowLabel() {
        windowLabelIcon.setVisibility(VISIBLE);
        updateVisibility();
    }

}
