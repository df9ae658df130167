/*
 * Shows a list of vehicle icons in a RecyclerView and reports each tap on one shared
 * PublishSubject. getItemViewType chooses a type for each position, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder passes the item's VehicleIconItem to that holder's
 * bind. Selected items are drawn through VehicleIcons using selectedColor and the outline, while
 * normal items show the plain icon resource. items and selectedColor are public vars, so changes
 * to them appear only after the caller triggers a rebind.
 */
package se.tortenix.smspark.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.util.VehicleIconItem
import se.tortenix.smspark.util.VehicleIcons
import se.tortenix.smspark.util.ViewUtils

/**
 * The view type comes from each item's isSelected. selectedColor is only passed to
 * setIconDrawable.
 */
class VehicleIconAdapter(vehicleList: List<VehicleIconListItem>, initialColor: Int): RecyclerView.Adapter<VehicleIconAdapter.BaseVehicleIconViewHolder>() {
    companion object {
        /**
         * These constants only need to differ from each other; any viewType other than
         * TYPE_SELECTED gets the normal layout.
         */
        private val TYPE_SELECTED = 1
        private val TYPE_NORMAL = 2
    }

    /**
     * The next layout pass reads this list in getItemCount, getItemViewType and onBindViewHolder.
     */
    var items: List<VehicleIconListItem> = vehicleList

    var selectedColor: Int = initialColor

    /**
     * A PublishSubject sends only to current subscribers, so taps made before subscribing are not
     * replayed; getClickSubject exposes it as an Observable so callers cannot emit into it.
     */
    private val clicks = PublishSubject.create<VehicleIconItem>()
    fun getClickSubject(): Observable<VehicleIconItem> {
        return clicks
    }

    override fun onBindViewHolder(holder: BaseVehicleIconViewHolder, position: Int) {
        holder.bind(items[position].vehicleIconItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVehicleIconViewHolder {
        val context = parent.context
        // For example, an item with isSelected true gives type 1 and the selected layout.
        return if(viewType == TYPE_SELECTED) {
            val itemViewSelected = LayoutInflater.from(context).inflate(R.layout.listitem_vehicle_icon_selected, parent, false)
            SelectedVehicleIconViewHolder(itemViewSelected)
        }
        else {
            val itemView = LayoutInflater.from(context).inflate(R.layout.listitem_vehicle_icon, parent, false)
            VehicleIconViewHolder(itemView)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if(items[position].isSelected) TYPE_SELECTED else TYPE_NORMAL
    }

    abstract class BaseVehicleIconViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        abstract fun bind(vehicleIconItem: VehicleIconItem)
    }

    /**
     * The holder is inner so its click listener can reach the adapter's clicks subject.
     */
    inner class VehicleIconViewHolder(itemView: View): BaseVehicleIconViewHolder(itemView) {

        val iconView = itemView.findViewById<ImageView>(ResourceIds.vehicleIconView)

        override fun bind(vehicleItem: VehicleIconItem) {
            // Normal icons are set straight from the resource id, with no tint or outline.
            iconView.setImageResource(vehicleItem.icon)
            // The listener is replaced on every bind, so a recycled view reports the item it was
            // last bound to.
            itemView.setOnClickListener { v ->
                clicks.onNext(vehicleItem)
                ViewUtils.hideKeyboard(itemView.context, itemView)
            }
        }
    }

    inner class SelectedVehicleIconViewHolder(itemView: View): BaseVehicleIconViewHolder(itemView) {

        val iconView = itemView.findViewById<ImageView>(ResourceIds.vehicleIconView)

        override fun bind(vehicleItem: VehicleIconItem) {
            // selectedColor is read at bind time, so changing it has no effect until the item
            // is rebound.
            VehicleIcons(itemView.context).setIconDrawable(iconView, vehicleItem.icon, selectedColor, vehicleItem.iconOutline)
            itemView.setOnClickListener { v ->
                clicks.onNext(vehicleItem)
                ViewUtils.hideKeyboard(itemView.context, itemView)
            }
        }
    }

    /**
     * As a data class, equality covers both the icon item and isSelected, so the same icon
     * selected and unselected are different values.
     */
    data class VehicleIconListItem(val vehicleIconItem: VehicleIconItem, val isSelected: Boolean = false) {
        val title: String
            get() = vehicleIconItem.id
    }
}
