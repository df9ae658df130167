/*
 * Shows a zone's address, company and rate rows. setZoneInfo hides the container when given null.
 * Otherwise it fills the title and subtitle and rebuilds the rate list on every call. Each
 * non-empty rate description gets one item_zone_info_rates row, whose start, middle and end
 * columns take its first one to three strings.
 */
package se.tortenix.smspark.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.zone.ZoneDisplay

class ZoneInfoDetailsView(context: Context) : LinearLayout(context) {

    companion object{
        private val TAG = ZoneInfoDetailsView::class.java.simpleName
    }

    init {
        initView(context)
    }


    private fun initView(context: Context) {
        // The layout is attached to this view, not returned separately.
        LayoutInflater.from(context).inflate(R.layout.zone_info_details_view,this)
        orientation = VERTICAL
    }

    fun setZoneInfo(zoneInfo: ZoneDisplay?) {
        if (zoneInfo != null) {
            this.findViewById<LinearLayout>(ResourceIds.container).setVisibility(View.VISIBLE)
        } else {
            findViewById<LinearLayout>(ResourceIds.container).setVisibility(View.GONE)
            // Returns without clearing the earlier texts or rate rows. They stay in place, hidden
            // with the container.
            return
        }

        assert(zoneInfo != null)
        val address: String = zoneInfo!!.getAddress()
        val company: String = zoneInfo.getCompany()
        val textTitle = this.findViewById<TextView>(ResourceIds.zoneInfoTitle)
                textTitle.setText(address)
        val textSubtitle = this.findViewById<TextView>(ResourceIds.zoneInfoSubtitle)
        textSubtitle.setText(company)

        // inflate an item_zone_info_rates row for every rate description
        val rateDescriptions = zoneInfo.getRateDescriptions()

        // Clearing first keeps repeated calls from stacking duplicate rate rows.
        this.findViewById<LinearLayout>(ResourceIds.zoneInfoContainer).removeAllViews()

        for (rateDescription in rateDescriptions) {

            // Skipping empty descriptions also makes the index 0 read below safe.
            if (rateDescription.isEmpty()) {
                continue
            }

            val ll = this.findViewById<LinearLayout>(ResourceIds.zoneInfoContainer)

            // Each row is inflated fresh, so visibility changes from an earlier row never carry
            // over. attachToRoot is false because the row is added after it is filled.
            val inflatedView = LayoutInflater.from(context).inflate(R.layout.item_zone_info_rates, ll, false)
            val rateInfoTextStart = inflatedView.findViewById<TextView>(R.id.rateInfoTextStart)
            val rateInfoTextMiddle = inflatedView.findViewById<TextView>(R.id.rateInfoTextMiddle)
            val rateInfoTextEnd = inflatedView.findViewById<TextView>(R.id.rateInfoTextEnd)

            rateInfoTextStart.setText(rateDescription[0])
            // For example, ["Mon-Fri", "10 kr/h"] puts "Mon-Fri" at the start, hides the middle,
            // and puts "10 kr/h" at the end. Entries past the third are ignored.
            if (rateDescription.size == 1) {
                rateInfoTextMiddle.setVisibility(View.GONE)
                rateInfoTextEnd.setVisibility(View.GONE)
            } else if (rateDescription.size == 2) {
                rateInfoTextMiddle.setVisibility(View.GONE)
                rateInfoTextEnd.setText(rateDescription[1])
            } else if (rateDescription.size >= 3) {
                rateInfoTextMiddle.setText(rateDescription[1])
                rateInfoTextEnd.setText(rateDescription[2])
            }
            this.findViewById<LinearLayout>(ResourceIds.zoneInfoContainer).addView(inflatedView)
        }
    }
}
