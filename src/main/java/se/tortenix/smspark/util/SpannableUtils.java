/*
 * Builds styled text with SpannableStringBuilder. appendSpan attaches one span to exactly the text
 * it appends. buildParkingTitle produces a parking label whose zone code is drawn in the zone
 * colour, followed by the plain location and city.
 */
package se.tortenix.smspark.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import se.tortenix.smspark.R;
import se.tortenix.smspark.api.model.Parking;

public class SpannableUtils {

    public static SpannableStringBuilder appendSpan(SpannableStringBuilder builder, CharSequence text, Object what, int flags) {
        // The start is taken before appending, so the span covers only the new text and none of
        // what the builder already held.
        int start = builder.length();
        if (text != null) {
            builder.append(text);
        } else {
            // A null text still gets the span, as an empty range at the end of the builder.
            builder.append("");
        }
        builder.setSpan(what, start, builder.length(), flags);
        return builder;
    }

    public static SpannableStringBuilder buildParkingTitle(final Context context, final Parking parking) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // String concatenation turns a null zone code into the text "null" instead of failing.
        builder.append(""+parking.getZonecode());
        // The colour covers the zone code only. SPAN_EXCLUSIVE_EXCLUSIVE keeps the text appended
        // next from inheriting the colour.
        builder.setSpan(
                new ForegroundColorSpan(
                        context.getResources().getColor(
                                R.color.zone_color
                        )),
                0,
                builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Gives "<zone>, <location>, <city>", with only the first part coloured.
        builder.append(", "+parking.getLocation()+", "+parking.getCity());
        return builder;
    }

}
