/*
 * Defines the row contract: each list row builds or reuses its own view.
 */
package se.tortenix.smspark.view.zonelist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface ListRowItem {
    View bindView(View convertView, Context context, ViewGroup parent);
}
