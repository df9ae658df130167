/*
 * Pairs a vehicle icon id with filled and outline drawable resources.
 */
package se.tortenix.smspark.util

import androidx.annotation.DrawableRes

data class VehicleIconItem(val id: String, @DrawableRes val icon: Int, @DrawableRes val iconOutline: Int )
