/*
 * A list row that shows a section title as a plain TextView on white, with large left padding and
 * medium top padding.
 */
package se.tortenix.smspark.view.zonelist;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.tortenix.smspark.R;

public class HeaderItem implements ListRowItem {
    public final String text;

    public HeaderItem(String text) {
        this.text = text;
    }

    @Override
    public View bindView(View destination, Context context, ViewGroup parent) {
        // A recycled view is cast to TextView, so only views this item created may be passed back.
        // A null destination creates a new TextView.
        TextView headerView = destination != null ? (TextView) destination : new TextView(context);
        headerView.setText(text);
        headerView.setFocusable(false);
        Resources r = context.getResources();
        headerView.setPadding(
                r.getDimensionPixelSize(R.dimen.padding_large),
                r.getDimensionPixelSize(R.dimen.padding_medium),
                0,
                0);
        headerView.setBackgroundColor(context.getResources().getColor(R.color.white));
        return headerView;
    }
}
