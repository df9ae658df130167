/*
 * Pairs a parking with its vehicle, which may be null.
 */
package se.tortenix.smspark.ticket

import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.model.Vehicle

data class ParkingTicketItem(val parking: Parking, val vehicle: Vehicle?)
