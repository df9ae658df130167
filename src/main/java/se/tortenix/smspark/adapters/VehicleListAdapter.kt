/*
 * Lists saved vehicles in a RecyclerView with a single row layout. Each row shows the registration
 * number, an optional nickname and a vehicle icon. A tap, a long press or a press on the edit
 * button each emit the row's Vehicle on its own PublishSubject. The getters return the subjects
 * typed as PublishSubject, so callers can subscribe to them and can also push values into them.
 */
package se.tortenix.smspark.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.subjects.PublishSubject
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.VehicleIcons

/**
 * With the default empty list the adapter can be created before any vehicles are loaded; isEmpty
 * reflects whatever vehicles currently holds.
 */
class VehicleListAdapter(vehicleList: List<VehicleItem> = listOf<VehicleItem>()) : RecyclerView.Adapter<VehicleListAdapter.VehicleViewHolder>() {

    var vehicles: List<VehicleItem> = vehicleList

    fun getClickSubject(): PublishSubject<Vehicle> {
        return clicks
    }

    fun getLongClickSubject(): PublishSubject<Vehicle> {
        return longClicks
    }

    fun getEditSubject(): PublishSubject<Vehicle> {
        return edits
    }

    /**
     * These subjects are created at construction, before any getter can be called on the instance.
     */
    private val clicks = PublishSubject.create<Vehicle>()

    private val longClicks = PublishSubject.create<Vehicle>()

    private val edits = PublishSubject.create<Vehicle>()

    fun isEmpty() = vehicles.isEmpty()

    override fun onBindViewHolder(holder: VehicleViewHolder, position: Int) {
        holder.bind(vehicles[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehicleViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.listitem_car, parent, false)
        return VehicleViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return vehicles.size
    }

    inner class VehicleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(vehicleItem: VehicleItem) {
            val vehicle = vehicleItem.vehicle
            itemView.findViewById<TextView>(ResourceIds.regnumText).text = vehicle.regnum
            itemView.findViewById<TextView>(ResourceIds.nicknameText).text = vehicle.nickname
            // TextUtils.isEmpty is true for null and "", so a missing nickname is hidden with
            // GONE; VISIBLE is set again on every bind because views are recycled.
            itemView.findViewById<TextView>(ResourceIds.nicknameText).visibility = if(TextUtils.isEmpty(vehicle.nickname)) View.GONE else View.VISIBLE

            VehicleIcons(itemView.context).setVehicleImage(itemView.findViewById(ResourceIds.carIcon), vehicle)

            // All three listeners are reassigned on every bind, so each one captures the vehicle
            // now shown in that row.
            itemView.setOnClickListener { v ->
                clicks.onNext(vehicle)
            }

            itemView.setOnLongClickListener { v ->
                longClicks.onNext(vehicle)
                // Returning true marks the long press as consumed, so a plain click is not also
                // delivered.
                true
            }

            // The edit button has its own listener, so pressing it emits to edits and not to
            // clicks.
            itemView.findViewById<ImageButton>(ResourceIds.editButton).setOnClickListener { v ->
                edits.onNext(vehicle)
            }
        }
    }

    data class VehicleItem(val vehicle: Vehicle)
}
