/*
 * Feeds a spinner of long-term parking choices from the longTerms list, drawing each into a
 * custom_spinner row. Position 0 is drawn grey with no price. Every other row shows its name in
 * black with a formatted price and the currency label.
 */
package se.tortenix.smspark.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.api.model.LongTerm
import se.tortenix.smspark.util.ParkingFormatter
import se.tortenix.smspark.util.ViewUtils

class LongTermAdapter(private var context: Context) : BaseAdapter() {

    /**
     * Unlike MapZoneAdapter.zones, assigning this list does not call notifyDataSetChanged; getItem
     * throws for positions outside it.
     */
    var longTerms: List<LongTerm> = listOf()

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItem(position: Int): LongTerm = longTerms[position]

    override fun getCount(): Int = longTerms.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(context)
        val view = convertView ?: inflater.inflate(R.layout.custom_spinner, parent, false)
        val tvLongTermName = view.findViewById<TextView>(ResourceIds.tvLongTermName)
        val tvLongTermPrice = view.findViewById<TextView>(ResourceIds.tvLongTermPrice)
        val tvLongTermStaticCurrency = view.findViewById<TextView>(ResourceIds.tvStaticCurrency)

        tvLongTermName.text = getItem(position).name

        // Both branches set colour and visibility, since a recycled row may come from the other
        // case.
        if(position == 0){
            tvLongTermName.setTextColor(Color.GRAY)
            ViewUtils.hideViews(tvLongTermPrice, tvLongTermStaticCurrency)
        }
        else {
            ViewUtils.showViews(tvLongTermPrice, tvLongTermStaticCurrency)
            tvLongTermName.setTextColor(Color.BLACK)
            tvLongTermPrice.text = ParkingFormatter.formatAmount(getItem(position).price)
        }

        return view
    }
}
