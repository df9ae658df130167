/*
 * Tells DiffUtil how two parking lists differ: rows match when their parking numbers are equal,
 * and a matched row is rebound only when its whole ParkingTicketItem is not equal to the old one.
 */
package se.tortenix.smspark.adapters

import androidx.recyclerview.widget.DiffUtil
import se.tortenix.smspark.ticket.ParkingTicketItem

class ParkingDiffCallback(
    private val oldParkings: List<ParkingTicketItem>,
    private val newParkings: List<ParkingTicketItem>
) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldParkings[oldItemPosition].parking.number == newParkings[newItemPosition].parking.number
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldParkings[oldItemPosition] == newParkings[newItemPosition]
    }

    override fun getNewListSize(): Int = newParkings.size

    override fun getOldListSize(): Int = oldParkings.size

}
