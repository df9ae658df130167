/*
 * Supplies rows for a list or spinner of charging options, filling a new or recycled evc_spinner
 * row from one EVCOption with its name, a type-and-power line and a tinted icon. getView and
 * isEnabled both read the option's status. Inactive options cannot be picked, and an inactive
 * option at position 0 is drawn as a single 14sp line in place of the name and description.
 */
package se.tortenix.smspark.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.api.model.EVCOption
import se.tortenix.smspark.api.model.EVCOptionStatus
import se.tortenix.smspark.util.KwFormatter
import se.tortenix.smspark.util.ViewUtils

class EvcOptionAdapter(private var context: Context?,private var options: List<EVCOption>?) : BaseAdapter() {

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Returns null only when the list itself is null; with a list, a position past its end throws.
     */
    override fun getItem(position: Int): EVCOption? {
        return options?.get(position)
    }

    override fun getCount(): Int {
        return options?.size?:0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(context)
        val view = convertView ?: inflater.inflate(R.layout.evc_spinner, parent, false)
        val tvNameEvcName = view.findViewById<TextView>(ResourceIds.tvNameEVC)
        val tvNameEvcDescription = view.findViewById<TextView>(ResourceIds.tvDescriptionEVC)
        val tvSelectedEvc = view.findViewById<TextView>(ResourceIds.tvSelectedEVC)
        val ivEvcIcon = view.findViewById<ImageView>(ResourceIds.ivEVC)

        val option = getItem(position)
        val name: String? = option?.name ?: ""
        val type: String? = option?.type ?: ""
        val effectWatt: Int? = option?.effectWatt
        val status: EVCOptionStatus? = option?.status

        tvNameEvcName.text = name
        tvSelectedEvc.text = name
        // Without a power value the description is empty; with one it reads the type, a comma,
        // KwFormatter's text for the watt value, then the kilowatt unit string.
        tvNameEvcDescription.text =   effectWatt?.let {
            "$type, ${KwFormatter.formatKw(it)} ${context?.getString(R.string.kilowatt)}"
        }?:""

        // Tinting green first resets a recycled row that an inactive option had greyed, and the
        // grey tint below then overrides it only for inactive rows past position 0.
        ViewUtils.tintIcon(ivEvcIcon, context, R.color.go_green)

        // Both branches set all three visibilities and the text size, because the row may be
        // recycled from the other case.
        if (status == EVCOptionStatus.INACTIVE && position == 0){
            tvNameEvcName.visibility = View.INVISIBLE
            tvNameEvcDescription.visibility = View.INVISIBLE
            tvSelectedEvc.visibility = View.VISIBLE
            tvSelectedEvc.textSize = 14f
        }else{
            if (status == EVCOptionStatus.INACTIVE) {
                ViewUtils.tintIcon(ivEvcIcon, context, R.color.grey_default_text)
            }
            tvNameEvcName.visibility = View.VISIBLE
            tvNameEvcDescription.visibility = View.VISIBLE
            tvSelectedEvc.visibility = View.INVISIBLE
            tvSelectedEvc.textSize = 18f
        }

        return view
    }


    /**
     * An option with null status, or a null list, counts as enabled; only INACTIVE disables a row.
     */
    override fun isEnabled(position: Int): Boolean {
        val option = getItem(position)
        val status = option?.status
        return status != EVCOptionStatus.INACTIVE
    }

}
