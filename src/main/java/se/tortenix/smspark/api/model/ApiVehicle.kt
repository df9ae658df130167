/*
 * Shapes a vehicle for the API's JSON and builds one from the app's Vehicle model.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName
import java.util.Locale
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.VehicleIcons

data class ApiVehicle(
    @SerializedName("regnum") var licenseNumber: String = "",
    @SerializedName("name") var nickname: String = "",
    @SerializedName("vehicle_type") var vehicleType: String = "",
    @SerializedName("vehicle_color_hex") var vehicleColorHex: String = ""
) {

    /**
     * Lowercases the type under a fixed UK locale, so the result does not change with the device's
     * default locale.
     */
    constructor(vehicle: Vehicle) : this(
        vehicle.regnum,
        vehicle.nickname,
        vehicle.vehicleType.lowercase(Locale.UK),
        VehicleIcons.colorToString(vehicle.color)
    )
}
