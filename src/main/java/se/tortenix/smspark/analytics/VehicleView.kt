/*
 * Labels naming the vehicle list view or the vehicle details view.
 */
package se.tortenix.smspark.analytics

sealed class VehicleView(string: String) : LabeledValue(string) {
    object VehicleListView : VehicleView("Vehicle List")

    object VehicleDetailsView : VehicleView("Vehicle Details")
}
