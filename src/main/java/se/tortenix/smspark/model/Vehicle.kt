/*
 * Serializable vehicle record; every field has a default, and the type falls back to sedan.
 */
package se.tortenix.smspark.model

import se.tortenix.smspark.util.VehicleIcons
import java.io.Serializable

data class Vehicle(
    val regnum: String = "",
    val nickname: String = "",
    val color: Int = VehicleIcons.defaultColor,
    val vehicleType: String = "sedan"
) : Serializable
